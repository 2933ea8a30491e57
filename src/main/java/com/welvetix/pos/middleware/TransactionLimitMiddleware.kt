/*
 * Rejects requests whose amount exceeds the configured maximum transaction value, logging the
 * amount and limit first when a LogService is available. Requests without an amount skip the check
 * and go on to the next middleware.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.ZoopConstants
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionValueException
import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService

internal class TransactionLimitMiddleware : Middleware() {

    override suspend fun handle(context: MiddlewareContext) {

        with(context) {

            val accessor = context.locator.accessor()

            val configuration = accessor[ConfigurationService::class]

            AmountRequestField.amount(request)?.let {

                // Strict comparison: an amount equal to maxTransactionValue passes.
                if (it > configuration.maxTransactionValue) {

                    // When optional yields null, logging is skipped but the exception is still
                    // thrown.
                    accessor.optional(LogService::class)?.error(ZoopConstants.LOG_CATEGORY,  "amount $it exceeds transaction limit ${configuration.maxTransactionValue}")

                    throw ZoopPaymentInvalidTransactionValueException()
                }
            }

            next(context)
        }
    }

}
