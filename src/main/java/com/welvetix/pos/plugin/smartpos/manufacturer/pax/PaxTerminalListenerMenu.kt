package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.type.ApplicationMessageHandler

// Returns the selected index plus one, or -1 when nothing was selected and the operation was cancelled.
internal suspend fun PaxTerminal.selectMenuOption(): Int {
    val selected: Int = try {
        // A null menuOptions counts as no selection, like a timeout.
        menuOptions?.getSelected()?.index ?: -1
    } catch (error: ZoopTimeoutException) {
        logService.warn("SmartPOS", "timed out on selecting menu option")
        -1
    }

    logService.log("SmartPOS", "menu returned: $selected")

    if (selected == -1 && cancellationToken?.isCancelRequested() == true) {
        applicationMessageEventHandler.handle(ApplicationMessageHandler.MessageType.Display, "Operação cancelada")
        return selected
    }

    // Shifts the zero-based index up by one; -1 without a cancel request becomes 0.
    return  selected + 1
}
