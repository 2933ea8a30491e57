/*
 * Factories for CallbackRunner strategies.
 */
package com.welvetix.pos.type

import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

interface CallbackRunners {
    companion object {

        @JvmStatic
        fun default():CallbackRunner = any()

        @JvmStatic
        fun any():CallbackRunner = CallbackRunner { work: () -> Unit ->
            work()
        }

        @JvmStatic
        fun async():CallbackRunner = CallbackRunner { work: () -> Unit ->
            val scope = CoroutineScope(Dispatchers.Main)
            scope.async { work() }.start()
        }
    }
}
