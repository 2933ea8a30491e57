package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.requestBuilder.PaymentTypeCallbackRequestField.GETTER_2.paymentTypeCallback
import com.welvetix.pos.plugin.smartpos.requestField.PrintDataRequestField.GETTER_2.printData
import com.welvetix.pos.requestfield.AmountRequestField.GETTER_2.amount
import com.welvetix.pos.requestfield.AutoPrintEstablishmentReceiptRequestField.GETTER_2.autoPrintEstablishmentReceipt
import com.welvetix.pos.requestfield.CallbackRequestField.GETTER_2.callback
import com.welvetix.pos.requestfield.CardWasInsertedRequestField.GETTER_2.cardWasInserted
import com.welvetix.pos.requestfield.InstallmentsRequestField.GETTER_2.installments
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField.GETTER_2.menuSelectionCallback
import com.welvetix.pos.requestfield.MessageCallbackRequestField.GETTER_2.messageCallback
import com.welvetix.pos.requestfield.MetadataRequestField.GETTER_2.metadata
import com.welvetix.pos.requestfield.OptionRequestField.GETTER_2.option
import com.welvetix.pos.requestfield.PinCallbackRequestField.GETTER_2.pinCallback
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField.GETTER_2.qrCodeCallback
import com.welvetix.pos.requestfield.ReceiptTypeRequestField.GETTER_2.receiptType
import com.welvetix.pos.requestfield.ReferenceIdRequestField.GETTER_2.referenceId
import com.welvetix.pos.requestfield.SerialNumberRequestField.GETTER_2.serialNumber
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField.GETTER_2.transactionIdCallback
import com.welvetix.pos.requestfield.UserInputCallbackRequestField.GETTER_2.userInputCallback
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField.GETTER_2.voidTransactionCallback
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.serialization.json.JsonObject

/**
 * Required fields throw ZoopPaymentException when absent rather than returning null.
 */
fun Request.suitableCallback(): CallbackCallable = callback() ?: throw ZoopPaymentException("missing callback")

/**
 * A present value of another type fails the cast with ClassCastException.
 */
fun Request.suitableMessageCallback(): CallbackCallable =
    (messageCallback() ?: throw ZoopPaymentException("missing message callback")) as CallbackCallable

fun Request.suitablePinCallback(): CallbackCallable =
    (pinCallback() ?: throw ZoopPaymentException("missing pin callback")) as CallbackCallable

fun Request.suitableVoidTransactionCallback(): CallbackCallable =
    (voidTransactionCallback() ?: throw ZoopPaymentException("missing void transaction callback")) as CallbackCallable

fun Request.suitableQRCodeCallback(): CallbackCallable =
    (qrCodeCallback() ?: throw ZoopPaymentException("missing qrcode callback")) as CallbackCallable

fun Request.suitableTransactionIdCallback(): CallbackCallable =
    (transactionIdCallback() ?: throw ZoopPaymentException("missing transactionId callback")) as CallbackCallable

fun Request.suitableSelectionCallback(): CallbackCallable =
    menuSelectionCallback() ?: throw ZoopPaymentException("missing menu selection callback")

fun Request.suitableUserInputCallback(): CallbackCallable =
    userInputCallback() ?: throw ZoopPaymentException("missing user input callback")

fun Request.suitableCardApplicationCallback(): CallbackCallable =
    (paymentTypeCallback() ?: throw ZoopPaymentException("missing payment type callback")) as CallbackCallable

/**
 * No fallback is applied; the request field's own value is returned.
 */
fun Request.suitableAutoPrint(): Boolean =
    autoPrintEstablishmentReceipt()

/**
 * The amount has no default, so a request without one always fails here.
 */
fun Request.suitableAmount(): Long =
    amount() ?: throw ZoopPaymentException("missing provided")

/**
 * An absent option falls back to DEBIT, and absent installments to 1.
 */
fun Request.suitableOption(): Option =
    option() ?: Option.DEBIT

fun Request.suitableInstallments(): Int =
    installments() ?: 1

fun Request.suitableCardWasInserted(): Boolean = cardWasInserted()

/**
 * Optional fields fall back to empty values, so callers never see null.
 */
fun Request.suitableReferenceId(): String = referenceId() ?: ""

fun Request.suitableMetadata(): JsonObject = metadata() ?: JsonObject(emptyMap())

/**
 * Print data and receipt type throw ZoopException instead of ZoopPaymentException.
 */
fun Request.suitablePrintData(): Printer.PrintData =
    printData() ?: throw ZoopException("missing printData")

fun Request.suitableReceiptType(): ReceiptType = receiptType() ?: throw ZoopException("missing receiptType")

/**
 * An empty request serial falls back to internalSerial without validation. A provided serial must
 * pass both the length check and validateSerial.
 */
fun Request.suitableSerialNumber(internalSerial: String, logService: LogService) : String {
    val serialOnRequest = serialNumber()
    return if (serialOnRequest.isEmpty()) {
        logService.log("SmartPOS", "serial not provided, using internal: $internalSerial")
        internalSerial
    } else {
        logService.log("SmartPOS", "serial provided on request: $serialOnRequest")
        // The length check runs before the regex, so overlong serials get the more specific
        // message.
        if(serialOnRequest.length > 20 ) throw ZoopException("max serialNumber length is 20")
        serialOnRequest.validateSerial()
    }
}

private fun String.validateSerial(): String {
    // The lookahead demands exactly 20 characters in total, so shorter serials also fail. The
    // shape is 1-5 letters, a dash, then alphanumerics, e.g. "abcde-" plus 14 alphanumerics.
    val regex = Regex(pattern = "^(?=.{20}$)[a-z]{1,5}-[a-zA-Z0-9]{1,18}\$", option = RegexOption.IGNORE_CASE)
    return regex.find(this)?.value ?: throw ZoopException("invalid serial")
}
