/*
 * Polls the pinpad's card read with one shared buffer until it reports neither notify nor
 * processing, showing each notify message on the display and leaving the last return code in ret
 * for the caller.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import br.com.talrezo.ppcompandroid.constants.Retornos
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CoTimeout
import kotlin.jvm.internal.Ref

internal suspend fun PaxTerminal.pollCard(ret: Ref.IntRef, buffer: ByteArray, timeout: CoTimeout) {
    do {
        ret.element = device.PP_GetCard(buffer)
        if (Retornos.getByInt(ret.element) == Retornos.PP_NOTIFY)
            this.notify(ApplicationMessageHandler.MessageType.Display, String(buffer))

        // Cancellation only raises the flag, and polling continues until the device returns some
        // other code.
        if (cancellationToken?.isCancelRequested() == true)
            operationIsCanceled = true
    } while (Retornos.getByInt(ret.element) == Retornos.PP_NOTIFY ||
        Retornos.getByInt(ret.element) == Retornos.PP_PROCESSING)

    timeout.sign()
}
