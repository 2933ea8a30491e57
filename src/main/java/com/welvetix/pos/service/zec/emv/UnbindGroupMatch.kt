/*
 * Matches a bound pair by its action alone, using function equality.
 */
package com.welvetix.pos.service.zec.emv

internal fun unbindGroupMatch(
    it: Pair<Any?, suspend (Any?) -> EMVCommand>,
    action: suspend (Any?) -> EMVCommand,
): Boolean {
    return it.second == action
}
