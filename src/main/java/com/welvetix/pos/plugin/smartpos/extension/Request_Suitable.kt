/*
 * Reads each field of a Request through its field getter and turns a missing value into either an
 * exception or a default. Every callback, the amount, the print data and the receipt type are
 * mandatory. Option, installments, reference id and metadata fall back to DEBIT, 1, an empty
 * string and an empty JSON object. The serial number uses the request's value if one is given and
 * it passes the length and pattern checks; otherwise it uses the caller's internal serial, and it
 * logs which one was chosen.
 */
package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.requestBuilder.PaymentTypeCallbackRequestField.GETTER.paymentTypeCallback
import com.welvetix.pos.plugin.smartpos.requestField.PrintDataRequestField.GETTER.printData
import com.welvetix.pos.requestfield.AmountRequestField.GETTER.amount
import com.welvetix.pos.requestfield.AutoPrintEstablishmentReceiptRequestField.GETTER.autoPrintEstablishmentReceipt
import com.welvetix.pos.requestfield.CallbackRequestField.GETTER.callback
import com.welvetix.pos.requestfield.CardWasInsertedRequestField.GETTER.cardWasInserted
import com.welvetix.pos.requestfield.InstallmentsRequestField.GETTER.installments
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField.GETTER.menuSelectionCallback
import com.welvetix.pos.requestfield.MessageCallbackRequestField.GETTER.messageCallback
import com.welvetix.pos.requestfield.MetadataRequestField.GETTER.metadata
import com.welvetix.pos.requestfield.OptionRequestField.GETTER.option
import com.welvetix.pos.requestfield.PinCallbackRequestField.GETTER.pinCallback
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField.GETTER.qrCodeCallback
import com.welvetix.pos.requestfield.ReceiptTypeRequestField.GETTER.receiptType
import com.welvetix.pos.requestfield.ReferenceIdRequestField.GETTER.referenceId
import com.welvetix.pos.requestfield.SerialNumberRequestField.GETTER.serialNumber
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField.GETTER.transactionIdCallback
import com.welvetix.pos.requestfield.UserInputCallbackRequestField.GETTER.userInputCallback
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField.GETTER.voidTransactionCallback
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.serialization.json.JsonObject

/**
 * Every suitable*Callback getter follows this shape: a null from the field getter becomes a
 * ZoopPaymentException, so callers never receive null.
 */
fun Request.suitableCallback(): CallbackCallable = callback(this) ?: throw ZoopPaymentException("missing callback")

/**
 * A present value of another type throws ClassCastException.
 */
fun Request.suitableMessageCallback(): CallbackCallable =
    messageCallback(this) ?: throw ZoopPaymentException("missing message callback")

fun Request.suitablePinCallback(): CallbackCallable =
    pinCallback(this) ?: throw ZoopPaymentException("missing pin callback")

fun Request.suitableVoidTransactionCallback(): CallbackCallable =
    voidTransactionCallback(this) ?: throw ZoopPaymentException("missing void transaction callback")

fun Request.suitableQRCodeCallback(): CallbackCallable =
    qrCodeCallback(this) ?: throw ZoopPaymentException("missing qrcode callback")

fun Request.suitableTransactionIdCallback(): CallbackCallable =
    transactionIdCallback(this) ?: throw ZoopPaymentException("missing transactionId callback")

fun Request.suitableSelectionCallback(): CallbackCallable =
    menuSelectionCallback(this) ?: throw ZoopPaymentException("missing menu selection callback")

fun Request.suitableUserInputCallback(): CallbackCallable =
    userInputCallback(this) ?: throw ZoopPaymentException("missing user input callback")

/**
 * This getter is backed by the paymentTypeCallback field, even though its name speaks of the card
 * application.
 */
fun Request.suitableCardApplicationCallback(): CallbackCallable =
    paymentTypeCallback(this) ?: throw ZoopPaymentException("missing payment type callback")

fun Request.suitableAutoPrint(): Boolean =
    autoPrintEstablishmentReceipt(this)

/**
 * The amount has no default, so a missing value stops the flow with ZoopPaymentException.
 */
fun Request.suitableAmount(): Long =
    amount(this) ?: throw ZoopPaymentException("missing provided")

/**
 * If no option is set, the request is treated as Option.DEBIT.
 */
fun Request.suitableOption(): Option =
    option(this) ?: Option.DEBIT

/**
 * If installments are unset, it falls back to 1; no range check is done here.
 */
fun Request.suitableInstallments(): Int =
    installments(this) ?: 1

fun Request.suitableCardWasInserted(): Boolean = cardWasInserted(this)

/**
 * If no reference id is set, it returns an empty string rather than null.
 */
fun Request.suitableReferenceId(): String = referenceId(this) ?: ""

fun Request.suitableMetadata(): JsonObject = metadata(this) ?: JsonObject(emptyMap())

/**
 * Unlike the payment getters, this one and suitableReceiptType throw ZoopException rather than
 * ZoopPaymentException.
 */
fun Request.suitablePrintData(): Printer.PrintData =
    printData(this) ?: throw ZoopException("missing printData")

fun Request.suitableReceiptType(): ReceiptType = receiptType(this) ?: throw ZoopException("missing receiptType")

/**
 * A null or empty request serial falls back to internalSerial with no validation. A non-empty
 * serial must be at most 20 characters and must pass validateSerial, or ZoopException is thrown.
 * Both branches log under the "SmartPOS" tag.
 */
fun Request.suitableSerialNumber(internalSerial: String, logService: LogService) : String {
    val serialOnRequest = serialNumber(this).orEmpty()
    return if (serialOnRequest.isEmpty()) {
        logService.log("SmartPOS", "serial not provided, using internal: $internalSerial")
        internalSerial
    } else {
        logService.log("SmartPOS", "serial provided on request: $serialOnRequest")
        // The length check runs before the regex, so an over-long serial reports the length error.
        // A shorter serial still fails later as "invalid serial", because the pattern requires
        // exactly 20 characters.
        if(serialOnRequest.length > 20 ) throw ZoopException("max serialNumber length is 20")
        serialOnRequest.validateSerial()
    }
}

private fun String.validateSerial(): String {
    // The lookahead requires exactly 20 characters in total. It then requires 1 to 5 letters, a
    // hyphen and 1 to 18 alphanumerics, and IGNORE_CASE also admits uppercase letters in the
    // prefix. Example: "ab-" followed by 17 alphanumerics gives 2+1+17=20 characters and matches.
    val regex = Regex(pattern = "^(?=.{20}$)[a-z]{1,5}-[a-zA-Z0-9]{1,18}\$", option = RegexOption.IGNORE_CASE)
    // The pattern is anchored at both ends, so a match returns the whole input; no match throws
    // ZoopException.
    return regex.find(this)?.value ?: throw ZoopException("invalid serial")
}
