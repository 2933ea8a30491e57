/*
 * Invokes the action on the value and returns its command unchanged.
 */
package com.welvetix.pos.service.zec.emv

internal suspend fun unbindGroupAction(value: Any?, action: suspend (Any?) -> EMVCommand): EMVCommand {
    return action(value)
}
