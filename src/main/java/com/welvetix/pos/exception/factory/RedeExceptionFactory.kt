/*
 * Turns an acquirer's integer response code into one of the ZoopPayment* exception types, so
 * callers can report a typed failure instead of a bare number. The class implements
 * AcquirerExceptionFactory with a single stateless lookup, code. That lookup builds a new
 * exception object on each call and returns null for any code it does not list. It has no fields
 * and shares nothing between calls, so one instance can serve any number of lookups in any order.
 */
package com.welvetix.pos.exception.factory

import com.welvetix.pos.exception.AcquirerExceptionFactory
import com.welvetix.pos.exception.ZoopPaymentAccountClosingException
import com.welvetix.pos.exception.ZoopPaymentBadFormatException
import com.welvetix.pos.exception.ZoopPaymentBankDoesNotBelongToAcquirerException
import com.welvetix.pos.exception.ZoopPaymentCallForAuthorizationException
import com.welvetix.pos.exception.ZoopPaymentCardWithoutRegisteringException
import com.welvetix.pos.exception.ZoopPaymentCheckingAccountNotRegisteredException
import com.welvetix.pos.exception.ZoopPaymentConsultCardIssuerException
import com.welvetix.pos.exception.ZoopPaymentErrorException
import com.welvetix.pos.exception.ZoopPaymentExceedPasswordTriesException
import com.welvetix.pos.exception.ZoopPaymentExceedPinTriesException
import com.welvetix.pos.exception.ZoopPaymentExceedWithdrawException
import com.welvetix.pos.exception.ZoopPaymentExpiredCardException
import com.welvetix.pos.exception.ZoopPaymentInsufficientFundsException
import com.welvetix.pos.exception.ZoopPaymentInvalidAuthorizationCycleException
import com.welvetix.pos.exception.ZoopPaymentInvalidCardException
import com.welvetix.pos.exception.ZoopPaymentInvalidCryptographyKeyException
import com.welvetix.pos.exception.ZoopPaymentInvalidEstablishmentException
import com.welvetix.pos.exception.ZoopPaymentInvalidFromSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidPasswordException
import com.welvetix.pos.exception.ZoopPaymentInvalidSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidToSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionException
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionValueException
import com.welvetix.pos.exception.ZoopPaymentIssuerException
import com.welvetix.pos.exception.ZoopPaymentLostCardException
import com.welvetix.pos.exception.ZoopPaymentNonRegisteredInstitutionException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedTransactionInThisCycleException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedTransactionTypeForThisCardException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedValueForThisCardException
import com.welvetix.pos.exception.ZoopPaymentNotDeclinedException
import com.welvetix.pos.exception.ZoopPaymentNotFoundException
import com.welvetix.pos.exception.ZoopPaymentRedoTransactionException
import com.welvetix.pos.exception.ZoopPaymentRestrictedCardException
import com.welvetix.pos.exception.ZoopPaymentStolenCardException
import com.welvetix.pos.exception.ZoopPaymentSystemErrorException
import com.welvetix.pos.exception.ZoopPaymentTimeoutException
import com.welvetix.pos.exception.ZoopPaymentTransactionInProgressException
import com.welvetix.pos.exception.ZoopPaymentUnauthorizedException
import com.welvetix.pos.exception.ZoopPaymentUnavailableInstitutionException
import com.welvetix.pos.exception.ZoopPaymentUndoneTransactionException

class RedeExceptionFactory : AcquirerExceptionFactory {

    /**
     * The exception is returned rather than thrown, so the caller decides whether to throw it. A
     * null result means the value matched no branch (for example 0, 2, 4 or any negative number),
     * and callers must handle that unmapped case themselves.
     */
    override fun code(value: Int): Throwable? {
        return when (value) {
            // Every branch tests exact constants, so branch order does not change the result. A
            // code listed twice would only ever reach its first branch, which is why each code
            // must appear once.
            1 -> ZoopPaymentConsultCardIssuerException()
            3 -> ZoopPaymentInvalidEstablishmentException()
            // Eight distinct codes collapse into the same unauthorized exception, so callers
            // cannot tell them apart by the returned type alone. Adding a code to this list
            // reclassifies it with no other wiring.
            5, 57, 58, 101, 102, 103, 104, 107 -> ZoopPaymentUnauthorizedException()
            6 -> ZoopPaymentErrorException()
            9 -> ZoopPaymentTransactionInProgressException()
            12 -> ZoopPaymentInvalidTransactionException()
            13 -> ZoopPaymentInvalidTransactionValueException()
            14 -> ZoopPaymentInvalidCardException()
            15 -> ZoopPaymentNonRegisteredInstitutionException()
            19 -> ZoopPaymentRedoTransactionException()
            30 -> ZoopPaymentBadFormatException()
            // This is the only branch that passes a message string into its exception; every other
            // branch uses the no-argument constructor.
            31 -> ZoopPaymentBankDoesNotBelongToAcquirerException("bank does not belong to REDE")
            38 -> ZoopPaymentExceedPasswordTriesException()
            41 -> ZoopPaymentLostCardException()
            43 -> ZoopPaymentStolenCardException()
            51 -> ZoopPaymentInsufficientFundsException()
            52 -> ZoopPaymentCheckingAccountNotRegisteredException()
            54 -> ZoopPaymentExpiredCardException()
            55 -> ZoopPaymentInvalidPasswordException()
            56 -> ZoopPaymentCardWithoutRegisteringException()
            60 -> ZoopPaymentCallForAuthorizationException()
            61 -> ZoopPaymentExceedWithdrawException()
            // Two codes share the timeout exception, so code 73 and code 83 look the same to the
            // caller.
            73, 83 -> ZoopPaymentTimeoutException()
            75 -> ZoopPaymentExceedPinTriesException()
            76 -> ZoopPaymentInvalidToSpecifiedAccountException()
            77 -> ZoopPaymentInvalidFromSpecifiedAccountException()
            78 -> ZoopPaymentInvalidSpecifiedAccountException()
            79 -> ZoopPaymentNotAllowedTransactionInThisCycleException()
            80 -> ZoopPaymentNotFoundException()
            82 -> ZoopPaymentInvalidCryptographyKeyException()
            84 -> ZoopPaymentInvalidAuthorizationCycleException()
            85 -> ZoopPaymentNotDeclinedException()
            86 -> ZoopPaymentUndoneTransactionException()
            90 -> ZoopPaymentAccountClosingException()
            91 -> ZoopPaymentUnavailableInstitutionException()
            96 -> ZoopPaymentSystemErrorException()
            105 -> ZoopPaymentRestrictedCardException()
            106 -> ZoopPaymentIssuerException()
            108 -> ZoopPaymentNotAllowedValueForThisCardException()
            // Code 109 yields the same invalid-card exception as code 14, so the two are
            // indistinguishable by type.
            109 -> ZoopPaymentInvalidCardException()
            110 -> ZoopPaymentNotAllowedTransactionTypeForThisCardException()
            else -> null
        }
    }
}
