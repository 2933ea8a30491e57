/*
 * Base class for chained result callbacks with start, success, fail and complete hooks. Each event
 * first goes to the parent set by next, then to this callback. Every hook runs through the chosen
 * CallbackRunner and sends any Throwable to onException. Once the dirty flag is set, most events
 * stop reaching this callback.
 */
package com.welvetix.pos.type

import com.welvetix.pos.utils.AtomicBoolean
import org.json.JSONException

abstract class Callback<T> : CallbackCallable {

    private var parent: CallbackCallable? = null
    /**
     * Runs hooks inline on the caller's thread unless runOn swaps in another runner.
     */
    private var runner: CallbackRunner = CallbackRunners.default()
    /**
     * Only the base onComplete sets this flag. An override that skips super leaves the callback
     * live.
     */
    private val dirty = AtomicBoolean()

    @Throws(JSONException::class)
    protected abstract fun onSuccess(response: T)
    @Throws(JSONException::class)
    protected abstract fun onFail(error: Throwable)

    @Throws(JSONException::class)
    protected open fun onStart() {}
    @Throws(JSONException::class)
    protected open fun onComplete() { dirty.set(true) }

    protected open fun onException(e: Throwable) { e.printStackTrace() }

    final override fun start() {
        // start parents first
        parent?.start()
        // start self
        if (!isDirty) {
            safeRun { onStart() }
        }
    }

    final override fun success(response: Any) {
        // notify parent
        parent?.success(response)
        // notify self
        try {
            if (!isDirty) {
                // The unchecked cast runs inside safeRun, so a type mismatch reaches onException
                // rather than the outer catch.
                safeRun { onSuccess(response as T) }
            }
        } catch (ignore: ClassCastException) { }
    }

    /**
     * Forwards to the parent as success, which stays gated by dirty, but reaches this callback
     * through unsafeRun, so it fires even after completion.
     */
    final override fun notify(response: Any) {
        // notify parent
        parent?.success(response)
        // notify self
        try {
            unsafeRun { onSuccess(response as T) }
        } catch (ignore: ClassCastException) { }
    }

    final override fun fail(error: Throwable) {
        // notify parent
        parent?.fail(error)
        // notify self
        if (!isDirty) {
            safeRun { onFail(error) }
        }

    }

    final override fun complete() {
        // complete parent first
        parent?.complete()
        // complete self
        if (!isDirty) {
            safeRun { onComplete() }
        }
    }

    private fun safeRun(statement: () -> Unit) {
        // Checked again here because the runner may run the work later.
        if (isDirty) return
        runner.run {
            try {
                statement()
            } catch (e: Throwable) {
                onException(e)
            }
        }
    }

    private fun unsafeRun(statement: () -> Unit) {
        runner.run {
            try {
                statement()
            } catch (e: Throwable) {
                onException(e)
            }
        }
    }

    /**
     * a.next(b).next(c) makes b's parent a and c's parent b, so an event on c reaches a, then b,
     * then c. A callable that is not a Callback is returned unlinked.
     */
    final override fun next(callable: CallbackCallable): CallbackCallable {
        if (callable is Callback<*>) callable.parent = this
        return callable
    }

    final override val isDirty: Boolean get() = dirty.get()

    /**
     * Returns this so that runOn can be chained.
     */
    fun runOn(runner: CallbackRunner): Callback<T> {
        this.runner = runner
        return this
    }

}
