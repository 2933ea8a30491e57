/*
 * Resets the timeout, and on a LOP command also resets the gateway and signs the timeout; every
 * path returns null.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.CoTimeout

internal suspend fun InternalSmartEMVTerminalGateway.startForcedTableLoadStep(timeout: CoTimeout, value: Any?): EMVCommand? {
    timeout.reset()
    if (value !is EMVCommands.Shared.LOP) return null

    resetGateway()
    timeout.sign()

    return null
}
