package com.welvetix.pos.type

/**
 * Evaluates one capability and returns whether it is present.
 */
fun interface CapabilityEvaluator {
    fun evaluate(): Boolean
}
