/*
 * Runs a PIX payment on the terminal over an EMV channel and reports its progress through four
 * request callbacks. handle collects the callbacks and payment inputs, stores the resolved serial
 * number in the session, builds one PIX command and opens the channel. pay then sends the command
 * and answers each terminal reply with a status message until END arrives. QRC replies pass the QR
 * code and transaction id to their callbacks, CPS parses the receipts and stores the transaction,
 * and CPF stores a failed or aborted record and fails the main callback. These handlers share the
 * command, channel and callbacks held in fields, so handle must set them first.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.plugin.smartpos.extension.from
import com.welvetix.pos.plugin.smartpos.extension.suitableAmount
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMessageCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMetadata
import com.welvetix.pos.plugin.smartpos.extension.suitableQRCodeCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableReferenceId
import com.welvetix.pos.plugin.smartpos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.smartpos.extension.suitableTransactionIdCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPixPaymentResponse
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionparser.ParseTransactionData
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.text.Regex
import kotlin.text.RegexOption

internal class PixPayController(
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val transactionParser: TransactionParser,
    private val manufacturer: TerminalManufacturer,
    private val database: Database,
    private val platformService: PlatformService
) : Controller {
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var qrCodeCallback: CallbackCallable
    private lateinit var transactionIdCallback: CallbackCallable
    private lateinit var pixCommand: EMVCommands.V6.PIX
    private lateinit var channel: EMVChannel

    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken
        messageCallback = request.suitableMessageCallback()
        qrCodeCallback = request.suitableQRCodeCallback()
        transactionIdCallback = request.suitableTransactionIdCallback()
        callback = request.suitableCallback()

        val amount = request.suitableAmount()
        val timestamp = System.currentTimeMillis()
        val referenceId = request.suitableReferenceId()
        val metadata = request.suitableMetadata()
        // The metadata is sent as a flag, 1 when the map has any key and 0 otherwise, and its
        // toString is sent alongside only in the first case.
        val hasMetadata = if (metadata.keys.isNotEmpty()) 1 else 0

        // This must run before the command is built, because serialNumber below reads the session
        // terminal that this sets.
        setSerialNumber(request)

        pixCommand = EMVCommands.V6.PIX().apply {
            this.amount(amount.toInt())
            this.serialNumber(this@PixPayController.configurationService.session.terminal)
            this.timestamp(timestamp.toString())
            this.clientVersion(getApplicationVersion())
            this.referenceId(referenceId)
            this.hasMetadata(hasMetadata)
            this.metadata(if (metadata.keys.isNotEmpty()) metadata.toString() else "")
        }

        channel = zecService.openPOSEMVChannel().apply {
            this.cancellationToken = this@PixPayController.cancellationToken
        }

        try {
            pay()
        } catch (e: Throwable) {
            // A failure before END leaves the channel open, so it is closed here.
            channel.close()
            throw e
        }
    }

    private suspend fun pay() {
        logService.log("SmartPOS", "going to pix")
        val command = pixCommand

        logService.trace("SmartPOS", "command: $command")
        var shouldContinue = true

        // The first reply answers the PIX command itself, and every later reply answers the status
        // message sent at the end of the previous turn.
        var response = channel.ask(command)

        while (shouldContinue) {
            // A CPS or CPF reply does not stop the loop; only END does. A reply of any other type
            // is ignored and is still answered with a status.
            when (response) {
                is Shared.CPS -> handleSuccessTransaction(response)
                is Shared.QRC -> handleQRCode(response)
                is Shared.CPF -> handleFailedTransaction(response)
                is Shared.END -> {
                    shouldContinue = false
                    channel.close()
                }
            }

            // status code 0x0D tells the terminal that cancellation was requested
            val nextMessage = Shared.PPComp_Status().apply {
                code(byteArrayOf(if (cancellationToken.isCancelRequested()) 0x0D else 0x00))
                data(byteArrayOf())
            }

            // After END the status built above is not sent, so nothing more is asked of the closed
            // channel.
            if (shouldContinue) {
                response = channel.ask(nextMessage)
            }
        }
    }

    private fun handleQRCode(response: Shared.QRC) {
        // the payload carries the transaction id after the "@IDTRX:" marker
        val (qrCode, transactionId) = response.QRCode().split("@IDTRX:").let {
            // For "abc@IDTRX:42" this gives "abc" and "42". With no marker, the whole text is the
            // QR code and the id is empty.
            it.first() to it.getOrElse(1) { "" }
        }

        logService.info(
            "SmartPOS",
            "QR Code: $qrCode"
        )
        logService.info(
            "SmartPOS",
            "Transaction ID: $transactionId"
        )

        // An empty QR part only keeps the exchange alive, so neither callback is called.
        if (qrCode.isEmpty()) {
            logService.info(
                "SmartPOS",
                "ping by PIX:QRC"
            )
        } else {
            qrCodeCallback.success(QRCodeCallbackRequestField.QRCodeData(qrCode))
            transactionIdCallback.success(TransactionIdCallbackRequestField.transactionIdData(transactionId))
        }
    }

    private fun handleSuccessTransaction(response: Shared.CPS) {
        val vendorReceipt = sanitizeReceipt(response.vendorReceipt())
        val customerReceipt = sanitizeReceipt(response.customerReceipt())

        val transactionData = transactionParser.parseTransactionData(
            ParseTransactionData(vendorReceipt, customerReceipt, null)
        )

        val transactionEntity =
            transactionData.from(configurationService.session.terminal)

        database.statement.insertTransaction(transactionEntity)

        // The transaction field is left empty here, and the parsed data carries the details.
        callback.success(
            SmartPOSPixPaymentResponse(
                transaction = "",
                transactionData = transactionData
            )
        )
    }

    private fun sanitizeReceipt(receipt: CharSequence): String {
        // Every "@" becomes a line break, so "A@B" turns into two lines, A and B.
        return receipt.replace(Regex("@"), "\n")
    }

    private fun handleFailedTransaction(response: Shared.CPF) {
        val message = response.message()

        logService.error("SmartPOS", "Payment failure with $message")

        val exception = ZoopPaymentException(response.message())

        // The match is case-sensitive: only a message containing lowercase "cancel" is recorded as
        // aborted, and any other message as failed.
        val status = if (message.contains("cancel", ignoreCase = false))
            "aborted"
        else
            "failed"
        // The date and time come from the timestamp sent in the command. They are formatted in the
        // default time zone and then split at the single space into the date and hour fields.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val formattedDateTime = dateFormat.format(Date(pixCommand.timestamp().toLong()))

        // The record reuses the amount sent in the command, with one installment and the PIX
        // payment code.
        val entity = UnsuccessfulTransactionEntity(
            value = pixCommand.amount().toInt(),
            installments = 1,
            paymentType = Option.PIX.code,
            date = formattedDateTime.split(" ")[0],
            hour = formattedDateTime.split(" ")[1],
            status = status,
            cause = message,
            serialNumber = configurationService.session.terminal
        )

        database.statement.insertUnsuccessfulTransaction(entity)

        // The main callback fails here, but the loop in pay keeps running until END.
        callback.fail(exception)
    }

    private fun setSerialNumber(request: Request) {
        // The resolved value, computed with the terminal system's own serial number as an input,
        // becomes the session terminal used by the command and by every stored record.
        configurationService.session.terminal = request.suitableSerialNumber(
            manufacturer.terminalSystem.getSerialNumber(),
            logService
        )
    }

    /**
     * Minor and patch are padded to three digits, so a version of "4.2.15" gives "4.002.015". An
     * application id with no match for the pattern, or a version without exactly three parts,
     * gives "9.000.000".
     */
    private fun getApplicationVersion(): String {
        val versionParts = platformService.application.version.split(".")
        val applicationId = platformService.application.id

        val isZoopApp = Regex("com.welvetix.*", RegexOption.IGNORE_CASE).find(applicationId)

        return if (isZoopApp == null) "9.000.000"
        else if (versionParts.size == 3) {
            val major = versionParts[0]
            val minor = versionParts[1]
            val patch = versionParts[2]
            val major3Digits = major.padStart(1, '0')
            val minor3Digits = minor.padStart(3, '0')
            val patch3Digits = patch.padStart(3, '0')
            "$major3Digits.$minor3Digits.$patch3Digits"
        } else "9.000.000"
    }
}
