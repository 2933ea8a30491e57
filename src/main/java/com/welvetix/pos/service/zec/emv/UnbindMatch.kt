/*
 * Matches a bound pair only when both its class and its action equal the given ones.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

internal fun unbindMatch(
    it: Pair<KClass<*>, suspend (Any?) -> EMVCommand>,
    target: KClass<*>,
    action: suspend (Any?) -> EMVCommand,
): Boolean {
    return it.first == target && it.second == action
}
