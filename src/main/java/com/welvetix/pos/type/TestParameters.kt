/*
 * Holds three boolean test switches, all false by default. TestParametersAware keeps them in
 * private fields with a write method for each. TestParametersData supplies them as constructor
 * values.
 */
package com.welvetix.pos.type

interface TestParameters {

    val timeoutBeforeFPS: Boolean
    val timeoutAfterFPS: Boolean
    val timeoutSendingSCR: Boolean

    abstract class TestParametersAware : TestParameters {
        private var _timeoutBeforeFPS: Boolean = false
        private var _timeoutAfterFPS: Boolean = false
        private var _timeoutSendingSCR: Boolean = false

        override val timeoutBeforeFPS: Boolean
            get() = this._timeoutBeforeFPS

        fun timeoutBeforeFPS(timeoutBeforeFPS: Boolean) {
            this._timeoutBeforeFPS = timeoutBeforeFPS
        }

        override val timeoutAfterFPS: Boolean
            get() = this._timeoutAfterFPS

        fun timeoutAfterFPS(timeoutAfterFPS: Boolean) {
            this._timeoutAfterFPS = timeoutAfterFPS
        }

        override val timeoutSendingSCR: Boolean
            get() = this._timeoutSendingSCR

        fun timeoutSendingSCR(timeoutSendingSCR: Boolean) {
            this._timeoutSendingSCR = timeoutSendingSCR
        }
    }

    /**
     * The constructor lists timeoutAfterFPS before timeoutBeforeFPS, unlike the interface, so
     * positional arguments must follow this order. These properties override the abstract class
     * getters and report the constructor values.
     */
    data class TestParametersData(
        override val timeoutAfterFPS: Boolean = false,
        override val timeoutBeforeFPS: Boolean = false,
        override val timeoutSendingSCR: Boolean = false
    ) : TestParametersAware()
}
