/*
 * Groups relative endpoint paths by product area: smart POS login and authorization, common event
 * and SMS sending, two tap-on-phone variants, and payment initialization. The object is private at
 * top level, so these constants are visible only inside this file.
 */
package com.welvetix.pos.service.zec

private object ZECServiceConstants {

    object Smartpos {
        const val THEME_PATH = "zec-login/themas"
        const val CREATE_ACTIVATION_TOKEN_PATH = "zec-login/generateToken"
        const val ACTIVATION_TOKEN_STATUS_PATH = "zec-login/status"
        const val AUTHORIZER_PATH = "zec-authorizer/proxyTo"
        /**
         * This path ends at the marketplaces segment, so any further segments are expected to be
         * appended after it.
         */
        const val ASYNC_CONFIRM_REVERT_PATH = "zec/asyncrc/marketplaces"
    }

    object Commons {
        const val EVENT_SEND_PATH = "event/send"
        const val SEND_SMS_PATH = "sms/send"
    }

    object TapOnPhone {
        
        /**
         * MyPinpad and Symbiotic each pair a terminal-creation path with a
         * transaction-confirmation path under a different prefix.
         */
        object MyPinpad {
            const val CREATE_TERMINAL_PATH = "tap-on-phone-mypinpad/terminal"
            const val CONFIRM_TRANSACTION_PATH = "tap-on-phone-mypinpad/transaction/confirm"
        }

        object Symbiotic {
            const val CREATE_TERMINAL_PATH = "tap-on-phone/createTerminal"
            const val CONFIRM_TRANSACTION_PATH = "tap-on-phone/confirmTransaction"
        }


    }

    /**
     * These paths cover listing banks, requesting consent and making payments.
     */
    object PaymentInit {
        const val LIST_BANKS_PATH = "paymentsInitializer/banks"
        const val START_PAYMENT_PATH = "paymentsInitializer/consent"
        const val PAYMENT_PATH = "paymentsInitializer/payments"
    }
}
