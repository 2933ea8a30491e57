/*
 * Forwards a pinpad library message to the application handler, converting its type and using
 * Display when the type is null.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import br.com.talrezo.ppcompandroid.PPCompAndroid

internal suspend fun PaxTerminal.showMessage(type: PPCompAndroid.MessageType?, message: String) {
    applicationMessageEventHandler.handle(
        convertMessageType(type ?: PPCompAndroid.MessageType.Display),
        message
    )
}
