/*
 * Delegates every call to a privately held java.util.concurrent.atomic.AtomicBoolean, so reads,
 * writes and compare-and-set stay atomic across threads.
 */
package com.welvetix.pos.utils

/**
 * Wrapper around java.util.concurrent.atomic.AtomicBoolean.
 */
class AtomicBoolean(value: Boolean = false) {
    private val variable = java.util.concurrent.atomic.AtomicBoolean(value)
    fun get(): Boolean = variable.get()
    fun set(value: Boolean) = variable.set(value)
    fun compareAndSet(expect: Boolean, update: Boolean): Boolean = variable.compareAndSet(expect, update)
    fun getAndSet(newValue: Boolean): Boolean = variable.getAndSet(newValue)
}
