/*
 * Repeats the pinpad's chip-processing call with one shared buffer until the result is neither
 * notify nor processing, showing each notify text on the display and leaving the final code in
 * ret.element; the cancellation token is not checked here.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import br.com.talrezo.ppcompandroid.constants.Retornos
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CoTimeout
import kotlin.jvm.internal.Ref

internal suspend fun PaxTerminal.pollGoOnChip(ret: Ref.IntRef, buffer: ByteArray, timeout: CoTimeout) {
    do {
        ret.element = device.PP_GoOnChip(buffer)
        if (Retornos.getByInt(ret.element) == Retornos.PP_NOTIFY)
            this.notify(ApplicationMessageHandler.MessageType.Display, String(buffer))
    } while (Retornos.getByInt(ret.element) == Retornos.PP_NOTIFY ||
        Retornos.getByInt(ret.element) == Retornos.PP_PROCESSING)

    timeout.sign()
}
