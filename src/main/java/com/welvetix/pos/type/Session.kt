/*
 * Describes a seller's connection context as a validity flag plus marketplace, seller, terminal,
 * access key and three endpoint strings. SessionAware keeps each value in a private field that
 * starts empty. It exposes the value read-only through the interface and writes it through a
 * method of the same name. A session is therefore built by creating Valid or Invalid and then
 * calling those methods in any order.
 */
package com.welvetix.pos.type

interface Session {

    val valid: Boolean
    val marketplace: String
    val seller: String
    var terminal: String
    val accessKey: String
    val lambdaEndpoint: String
    val hostEndpoint: String
    val asyncConfirmEndpoint: String

    abstract class SessionAware : Session {
        private var _marketplace = ""
        private var _seller = ""
        private var _terminal = ""
        private var _accessKey = ""
        private var _lambdaEndpoint = ""
        private var _hostEndpoint = ""
        private var _asyncConfirmEndpoint = ""

        override val marketplace: String
            get() = this._marketplace

        fun marketplace(id: String) {
            this._marketplace = id
        }

        override val seller: String
            get() = this._seller

        fun seller(id: String) {
            this._seller = id
        }

        /**
         * The terminal can change through this property setter or through terminal(), because both
         * write the same field.
         */
        override var terminal: String
            get() = this._terminal
            set(value) {
                this._terminal = value
            }

        fun terminal(terminal: String) {
            this._terminal = terminal
        }

        override val accessKey: String
            get() = this._accessKey

        fun accessKey(accessKey: String) {
            this._accessKey = accessKey
        }

        override val lambdaEndpoint: String
            get() = this._lambdaEndpoint

        fun lambdaEndpoint(lambdaEndpoint: String) {
            this._lambdaEndpoint = lambdaEndpoint
        }

        override val hostEndpoint: String
            get() = this._hostEndpoint

        fun hostEndpoint(hostEndpoint: String) {
            this._hostEndpoint = hostEndpoint
        }

        override val asyncConfirmEndpoint: String
            get() = this._asyncConfirmEndpoint

        fun asyncConfirmEndpoint(asyncConfirmEndpoint: String) {
            this._asyncConfirmEndpoint = asyncConfirmEndpoint
        }
    }

    /**
     * Valid and Invalid are data classes whose constructors hold only valid. Their equality,
     * hashCode and toString therefore compare that flag alone, so two sessions with different
     * sellers or keys are equal.
     */
    data class Valid(override val valid: Boolean = true) : SessionAware()
    data class Invalid(override val valid: Boolean = false) : SessionAware()
}
