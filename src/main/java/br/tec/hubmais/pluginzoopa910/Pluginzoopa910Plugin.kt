/*
 * Bridges a Flutter method channel to the Zoop smart-POS SDK and the PAX printer. onMethodCall
 * picks a branch by the method name. Most SDK branches build a request with callbacks, post it
 * with Zoop.post and reply 'wait' at once. Every later progress update, prompt or outcome goes
 * back as a channel invocation under the calling method's name, as JSON built by
 * sendMessageResponse or sendRequestInfo. Printing runs synchronously through the PAX DAL, and
 * printerStart polls the device until it finishes. The companion holds the shared state: channel
 * and activity from the Flutter lifecycle, pending requests kept for cancelling, and the last
 * input prompt that responseInfo answers; init and initCredentials run initialize, which
 * configures the SDK and plugs SmartPOSPlugin.
 */
package br.tec.hubmais.pluginzoopa910

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.pax.dal.IPrinter
import com.pax.dal.exceptions.PrinterDevException
import com.pax.neptunelite.api.NeptuneLiteUser
import com.welvetix.pos.InitResult
import com.welvetix.pos.InitializeData
import com.welvetix.pos.Zoop
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.plugin.DashboardConfirmationResponse
import com.welvetix.pos.plugin.DashboardThemeResponse
import com.welvetix.pos.plugin.DashboardTokenResponse
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.plugin.smartpos.SmartPOSPlugin
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PublicDevice
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSCardDetectionResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPaymentResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPixPaymentResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSTableLoadResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSVoidResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSZoopKeyValidationResponse
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.PinCallbackRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.ReportThreshold
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import io.flutter.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Flutter creates the plugin instance, but everything shared across calls lives in the companion
 * object, so callbacks from any posted SDK request reach the same channel and activity. The engine
 * callbacks own the channel, and the activity callbacks only set activity, which initialize,
 * printing and every outgoing message need.
 */
class Pluginzoopa910Plugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaching removes the handler and unplugs SmartPOSPlugin, so a later initialize finds no
        // plugin and plugs a new one.
        channel?.setMethodCallHandler(null)
        Zoop.findPlugin(SmartPOSPlugin::class)?.let { Zoop.unplug(it) }
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Stored in the companion for initialize, printing and delivering messages on the UI
        // thread.
        activity = binding.activity
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A configuration change hands over a new Activity, and routing through
        // onAttachedToActivity points the stored reference at it.
        onAttachedToActivity(binding)
    }

    /**
     * Activity detach leaves activity as it is; the next attach or reattach overwrites it.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens, and the same channel carries
        // both incoming calls and the later invokeMethod messages.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "pluginzoopa910")
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every branch that reads arguments expects a JSON object encoded as a string, for example
        // {"amount":"12.34","payment_type":"debit","auto_print":false}.
        val params = call.arguments as String?
        Pluginzoopa910Plugin.lastMethod = call.method
        // The callbacks made below send under this call's own name, which later calls leave as it is.
        val lastMethod = call.method
        when (call.method){
            "activate" -> {
                // Only one activation is tracked, so a pending one is cancelled before the field
                // is replaced and the old request is not left running with no reference left to
                // cancel it.
                activateRequest?.let {
                    it.cancel()
                }
                activateRequest = ZoopFoundationPlugin.createDashboardActivationRequestBuilder()
                    .tokenCallback(object : Callback<DashboardTokenResponse>() {
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod, "ACTIVATE_FAILED", "Falha na geração do token.", throwable.message!!, false)
                        }

                        override fun onStart() {
                            sendMessageResponse(lastMethod, "ACTIVATE_START", "Falha na geração do token.", true)
                        }

                        override fun onSuccess(response: DashboardTokenResponse) {
                            // The token goes in the nested data field for the Dart side to show,
                            // and the credentials arrive later through confirmCallback.
                            sendMessageResponse(lastMethod, "ACTIVATE_TOKEN", "Informe o token para ativação do terminal.", response.token, true)
                        }
                    })
                    .confirmCallback(object : Callback<DashboardConfirmationResponse>() {
                        override fun onFail(throwable: Throwable) {
                            var error = throwable.message!!
                            // A cancelled activation is reported with the fixed text 'Operação
                            // Cancelada' instead of the exception's message.
                            if (throwable is ZoopRequestCanceledException) {
                                error = "Operação Cancelada"
                            }
                            sendMessageResponse(lastMethod, "ACTIVATE_FAILED", "Falha no retorno das credenciais.", error, false)
                        }

                        override fun onSuccess(response: DashboardConfirmationResponse) {
                            // The first three keys match what initCredentials requires, so the
                            // Dart side can store this JSON and pass it back unchanged; terminal
                            // and seller_name are extra and are not read there.
                            val data = JSONObject( )
                            data.put("marketplace_id", response.credentials.marketplace)
                            data.put("seller_id", response.credentials.seller)
                            data.put("publishable_key", response.credentials.accessKey)
                            data.put("terminal", response.credentials.terminal)
                            data.put("seller_name", response.owner.name)
                            sendMessageResponse(lastMethod, "ACTIVATE_SUCCESS", "Salve as credenciais e use na inicialização.", data.toString(), true)
                        }
                    })
                    .themeCallback(object : Callback<DashboardThemeResponse>() {
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod, "THEME_FAILED", "Falha na geração do token.", throwable.message!!, false)
                        }
                        override fun onStart() {
                            activateRequest?.isCancelRequested
                        }

                        override fun onSuccess(response: DashboardThemeResponse) {

                            sendMessageResponse(lastMethod, "ACTIVATE_COMPLETE", "O Terminal foi ativado com sucesso!", true)

                        }
                    })
                    .build()
                // The reply 'wait' only acknowledges the post, and every outcome of the activation
                // comes through the callbacks above.
                Zoop.post(activateRequest!!)

                result.success("wait")
            }
            "responseInfo" -> {
                val json = JSONObject(params)
                if (json.has("object")) {
                    // requestInput is set only by the card payment's userInputCallback, so this
                    // call is valid only after a requestInfo prompt has reached the Dart side; the
                    // answer is passed to the SDK as a string.
                    requestInput!!.input(json.getString("object"))
                    result.success("ok")
                } else {
                    result.error("invalid parameters", "parameters required not found.", null)
                }
            }
            "init" -> {
                // InitializeConfig gets null credentials here, and the outcome arrives on the
                // channel as INIT_SUCCESS or INIT_FAILED.
                initialize(null)
                result.success("wait")
            }
            "initCredentials" -> {
                val json = JSONObject(params)
                // All three keys must be present; extra keys, such as those in the
                // ACTIVATE_SUCCESS data, are ignored.
                if (json.has("marketplace_id") && json.has("seller_id") && json.has("publishable_key")) {
                    initialize(InitializeData.Credentials(json.getString("marketplace_id"), json.getString("seller_id"), json.getString("publishable_key")))
                    result.success("wait")
                }else{
                    result.error("invalid parameters", "parameters required not found.", null)
                }
            }
            "charge" -> {
                val json = JSONObject(params)
                // amount is a decimal string in currency units and payment_type picks the flow:
                // 'pix' builds a Pix request, 'credit' a credit request, and any other value, such
                // as 'debit', a debit request.
                if (json.has("amount") && json.has("payment_type")) {
                    if (json.getString("payment_type") == "pix"){
                        // Both flows turn the amount into cents with BigDecimal: '12.34' times
                        // 100.0 gives 1234.000 and toLong gives 1234, and digits past the second
                        // decimal are cut off, so '10.005' becomes 1000.
                        paymentRequest = SmartPOSPlugin.createPixPaymentRequestBuilder()
                            .amount(BigDecimal(json.getString("amount")).multiply(BigDecimal("100.0")).toLong())
                            .callback(object : Callback<SmartPOSPixPaymentResponse>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message ?: throwable.toString(), false)
                                }
                                override fun onSuccess(response: SmartPOSPixPaymentResponse) {
                                    val data = JSONObject( )
                                    // A JSONException stops filling the object but is swallowed,
                                    // so the fields put before it are still sent as
                                    // PAYMENT_SUCCESS.
                                    try {
                                        data.put("id", response.transactionData.transactionId)
                                        // The SDK value is in cents and is turned back into a
                                        // decimal string, 1234 giving 12.34; dividing by 100
                                        // always has an exact result, so the unscaled BigDecimal
                                        // divide does not throw.
                                        data.put("value", BigDecimal(response.transactionData.value!!).divide(BigDecimal(100)).toString())
                                        data.put("payment_type", "pix")
                                        data.put("status", "succeeded")
                                        data.put("brand", response.transactionData.brand)
                                        data.put("address", response.transactionData.address)
                                        data.put("seller_name", response.transactionData.sellerName)
                                        data.put("acquiring", response.transactionData.acquiring)
                                        data.put("document_type", response.transactionData.documentType)
                                        data.put("document", response.transactionData.document)
                                        data.put("nsu", response.transactionData.nsu)
                                        data.put("created_at", response.transactionData.date+" "+response.transactionData.hour)
                                        data.put("cv", response.transactionData.cv)
                                        data.put("pix_id", response.transactionData.pixId)
                                        data.put("receipt_id", response.transactionData.receiptId)
                                        // lastPixCode is the QR payload stored by qrCodeCallback,
                                        // and because it lives in the companion it holds the most
                                        // recent code from any Pix charge.
                                        data.put("pix_code", lastPixCode)
                                        data.put("approval_message", response.transactionData.approvalMessage)
                                        data.put("customer_receipt", response.transactionData.customerReceipt)
                                        data.put("seller_receipt", response.transactionData.sellerReceipt)

                                    }catch (e: JSONException){

                                    }
                                    sendMessageResponse(lastMethod, "PAYMENT_SUCCESS", "Transação realizada com sucesso.", data.toString(), true)
                                }
                            })
                            .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }
                                override fun onSuccess(messageData: MessageCallbackRequestField.MessageData) {
                                    sendMessageResponse(lastMethod, "SHOW_MESSAGE", messageData.message, true)
                                }
                            })
                            .qrCodeCallback(object : Callback<QRCodeCallbackRequestField.QRCodeData>() {
                                override fun onSuccess(qrCodeData: QRCodeCallbackRequestField.QRCodeData) {
                                    // Stored before sending, so the later success message can
                                    // include the code shown for this charge.
                                    lastPixCode = qrCodeData.data
                                    sendMessageResponse(lastMethod, "PAYMENT_PIX_QRCODE", "Aponte a camera do celular para efetar o pagamento", qrCodeData.data, true)

                                }
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }
                            })
                            .transactionIdCallback(object : Callback<TransactionIdCallbackRequestField.transactionIdData>() {
                                // The transaction id itself is not forwarded; only failures of
                                // this field are reported.
                                override fun onSuccess(transactionId: TransactionIdCallbackRequestField.transactionIdData) {
                                }
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }
                            })
                            .build()
                    }else{
                        // Defaults describe a debit: DEBIT with 0 installments. Credit with no
                        // installments key gives 1 and CREDIT, while installments 3 gives
                        // CREDIT_WITH_INSTALLMENTS with 3.
                        var option = Option.DEBIT
                        var installment = 0
                        if (json.getString("payment_type") == "credit"){
                            installment = if (json.has("installments")){
                                json.getInt("installments")
                            }else{
                                1
                            }
                            option = Option.CREDIT
                            if (installment > 1)
                                option = Option.CREDIT_WITH_INSTALLMENTS
                        }
                        // auto_print is read only for card charges and is required there, because
                        // getBoolean throws JSONException when the key is missing and this branch
                        // has no catch around it.
                        paymentRequest = SmartPOSPlugin.createPaymentRequestBuilder()
                            .amount(BigDecimal(json.getString("amount")).multiply(BigDecimal("100.0")).toLong())
                            .option(option)
                            .installments(installment)
                            .autoPrintEstablishmentReceipt(json.getBoolean("auto_print"))
                            .callback(object : Callback<SmartPOSPaymentResponse>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message ?: throwable.toString(), false)
                                }
                                override fun onSuccess(response: SmartPOSPaymentResponse) {
                                    val data = JSONObject( )
                                    try {
                                        // Prefers response.transaction and falls back to
                                        // transactionData.transactionId when that is null or
                                        // empty.
                                        data.put("id", if (response.transaction.isNullOrEmpty()) response.transactionData.transactionId else response.transaction)
                                        data.put("value", BigDecimal(response.transactionData.value!!).divide(BigDecimal(100)).toString())
                                        // Any payment type whose code differs from DEBIT's is
                                        // reported as 'credit', which includes installment sales.
                                        data.put("payment_type", if(response.transactionData.paymentType == Option.DEBIT.code) "debit" else "credit")
                                        data.put("installments", response.transactionData.installments)
                                        data.put("status", response.transactionData.status)
                                        data.put("brand", response.transactionData.brand)
                                        data.put("address", response.transactionData.address)
                                        data.put("seller_name", response.transactionData.sellerName)
                                        data.put("acquiring", response.transactionData.acquiring)
                                        data.put("pan", response.transactionData.pan)
                                        data.put("auto_code", response.transactionData.autoCode)
                                        data.put("document_type", response.transactionData.documentType)
                                        data.put("document", response.transactionData.document)
                                        data.put("nsu", response.transactionData.nsu)
                                        data.put("created_at", response.transactionData.date+" "+response.transactionData.hour)
                                        data.put("cv", response.transactionData.cv)
                                        data.put("arqc", response.transactionData.arqc)
                                        data.put("aid", response.transactionData.aid)
                                        data.put("approval_message", response.transactionData.approvalMessage)
                                        data.put("customer_receipt", response.transactionData.customerReceipt)
                                        data.put("seller_receipt", response.transactionData.sellerReceipt)

                                    }catch (e: JSONException){

                                    }
                                    sendMessageResponse(lastMethod, "PAYMENT_SUCCESS", "Transação realizada com sucesso.", data.toString(), true)
                                }
                                // Start and completion are shown as plain SHOW_MESSAGE updates,
                                // while PAYMENT_SUCCESS or PAYMENT_FAILED carries the outcome.
                                override fun onStart() {
                                    sendMessageResponse(lastMethod, "SHOW_MESSAGE", "Processando ...", true)
                                }
                                override fun onComplete() {
                                    sendMessageResponse(lastMethod, "SHOW_MESSAGE", "Concluído!", true)
                                }
                            })
                            .menuSelectionCallback(PaymentTypeSelectCallback(option, this))
                            .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }
                                override fun onSuccess(messageData: MessageCallbackRequestField.MessageData) {
                                    sendMessageResponse(lastMethod, "SHOW_MESSAGE", messageData.message, true)
                                }
                            })
                            .pinCallback(object : Callback<PinCallbackRequestField.PinData>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }

                                override fun onSuccess(pinData: PinCallbackRequestField.PinData) {
                                    // Known PIN events map to fixed types and Portuguese messages;
                                    // any other event type is passed on as PIN_ plus its
                                    // uppercased name, with the name itself as the message.
                                    when(pinData.type){
                                        Terminal.PinEventHandler.EventType.Start -> sendMessageResponse(lastMethod, "PIN_START", "Insira a senha.", true)
                                        Terminal.PinEventHandler.EventType.Finish -> sendMessageResponse(lastMethod, "PIN_FINISH", "Senha inserida.", true)
                                        Terminal.PinEventHandler.EventType.Inserted -> sendMessageResponse(lastMethod, "PIN_INSERTED", "Digitando a senha", true)
                                        Terminal.PinEventHandler.EventType.Removed -> sendMessageResponse(lastMethod, "PIN_REMOVED", "Apagando a senha", true)
                                        else -> sendMessageResponse(lastMethod, "PIN_"+pinData.type.name.uppercase(), pinData.type.name, true)
                                    }
                                }
                            })
                            .userInputCallback(object : Callback<UserInput>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "PAYMENT_FAILED", "Falha na transação.", throwable.message!!, false)
                                }
                                override fun onSuccess(response: UserInput) {
                                    // Kept in the companion so that a later responseInfo call can
                                    // answer this prompt, and a newer prompt replaces it.
                                    requestInput = response
                                    var message: String? = ""
                                    // The when is a statement, so any type without a branch keeps
                                    // the empty message, and CARD and TEXT_MESSAGE also send an
                                    // empty one.
                                    when(response.type){
                                        UserInputType.AMOUNT -> message = "Informe o valor da venda."
                                        UserInputType.CARD -> message = ""
                                        UserInputType.TEXT_MESSAGE -> message = ""
                                        UserInputType.CVV -> message = "Informe o CVV do cartão."
                                        UserInputType.INSTALLMENTS -> message = "Informe o número de parcelas."
                                        UserInputType.PHONE_NUMBER -> message = "Informe um telefone para contato."
                                    }
                                    // The enum name, such as CVV, tells the Dart side which value
                                    // to send back through responseInfo.
                                    sendRequestInfo(lastMethod, response.type.name ,message!!)
                                }
                            }
                            )
                            .build()
                    }
                    // The field keeps the request so abortCharge can cancel it, and it stays set
                    // after the charge finishes until abortCharge or the next charge replaces it.
                    Zoop.post(paymentRequest!!)
                    result.success("wait")
                } else {
                    result.error("invalid parameters", "parameters required not found.", null)
                }
            }
            "abortCharge" -> {
                // Cancelling is skipped when no charge is stored, and the reply is 'ok' either
                // way.
                paymentRequest?.let {
                    it.cancel()
                    paymentRequest = null
                }
                result.success("ok")
            }
            "shutdown" -> {
                // Only the SDK is shut down; stored requests, requestInput and lastPixCode in the
                // companion keep their values.
                Zoop.shutdown()
                result.success("ok")
            }
            "printText" -> {
                try {

                    val json = JSONObject(params)

                    if (json.has("text")) {
                        // Printing goes straight to the PAX DAL for the current activity and
                        // blocks the calling thread until printerStart returns.
                        val dal = neptuneLiteUser.getDal(activity)
                        val printer: IPrinter = dal.printer
                        printer.init()
                        printer.printStr(json.getString("text"), "")
                        // Only a start result of 0 answers the call with 'ok'; hardware errors are
                        // sent on the channel by printerStart under the name 'printer'.
                        if (printerStart(printer) == 0) {
                            result.success("ok")
                        }
                    } else {
                        result.error("invalid parameters", "parameters required not found.", null)
                    }

                }catch (ex: Exception){
                    ex.printStackTrace()
                    // A PrinterDevException rethrown by printerStart lands here too, along with
                    // JSON and device errors, and becomes error code PrintText01.
                    result.error("PrintText01", ex.message, ex.cause)
                }

            }
            "printImage" -> {
                try {
                    val json = JSONObject(params)
                    if (json.has("path")) {
                        val path = json.getString("path")
                        val file = File(path)
                        // A missing file gets an error reply before the printer is touched.
                        if(file.exists()) {
                            // The whole file is decoded into one bitmap before the printer is
                            // initialized.
                            val bitmap = BitmapFactory.decodeStream(FileInputStream(file))
                            val dal = neptuneLiteUser.getDal(activity)
                            val printer: IPrinter = dal.printer
                            printer.init()
                            printer.printBitmap(bitmap)
                            if (printerStart(printer) == 0) {
                                result.success("ok")
                            }
                        } else {
                            result.error("invalid parameters", "file not found.", null)
                        }
                    } else {
                        result.error("invalid parameters", "parameters required not found.", null)
                    }

                }catch (ex: Exception){
                    ex.printStackTrace()
                    result.error("PrintImage01", ex.message, ex.cause)
                }

            }
            "serialNumberRequest" -> {

                // The serial number comes from the SDK's PublicDevice, held by a WeakReference,
                // and a cleared reference sends the text 'null' because toString() on a null value
                // returns it.
                val request = SmartPOSPlugin.createPublicDeviceRequestBuilder()
                    .callback(object : Callback<WeakReference<PublicDevice>>() {
                        override fun onSuccess(publicDeviceWeakReference: WeakReference<PublicDevice>) {
                            sendMessageResponse(lastMethod, "SERIAL_NUMBER", publicDeviceWeakReference.get()?.serialNumber.toString(), true)
                        }
                        // Failures here send throwable.toString(), which includes the exception
                        // class name, where most payment callbacks send only the message.
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod, "SERIAL_FAILED", throwable.toString(), false)
                        }

                    })
                    .build()
                Zoop.post(request)
                result.success("wait")
            }
            "tableLoad" -> {
                // Table load reports only through the channel: progress as SHOW_MESSAGE and the
                // end as TABLE_LOAD_SUCCESS or TABLE_LOAD_FAILED.
                val request = SmartPOSPlugin.createTableLoadRequestBuilder()
                    .callback(object : Callback<SmartPOSTableLoadResponse>() {
                        override fun onSuccess(response: SmartPOSTableLoadResponse) {
                            sendMessageResponse(lastMethod, "TABLE_LOAD_SUCCESS", response.message, true)
                        }
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod, "TABLE_LOAD_FAILED", throwable.toString(), false)
                        }
                    })
                    .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                        override fun onSuccess(messageData: MessageCallbackRequestField.MessageData) {
                            sendMessageResponse(lastMethod, "SHOW_MESSAGE", messageData.message, true)
                        }
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod, "TABLE_LOAD_FAILED", throwable.toString(), false)
                        }
                    })
                    .build()
                Zoop.post(request)
                result.success("wait")
            }
            "cardDetectionEnable" -> {

                // A non-null field means a detection is pending, so a repeated enable posts
                // nothing, still answers 'wait', and relies on the pending request's callback to
                // report.
                if(cardDetectionRequest == null) {
                    cardDetectionRequest = SmartPOSPlugin.createCardDetectionRequestBuilder()
                        .callback(object : Callback<SmartPOSCardDetectionResponse>() {
                            override fun onSuccess(response: SmartPOSCardDetectionResponse) {
                                // The result is sent as the text 'true' or 'false', and clearing
                                // the field lets the next enable post a new detection.
                                sendMessageResponse(lastMethod, "CARD_DETECTED", if (response.cardWasDetected) "true" else "false", true)
                                cardDetectionRequest = null
                            }
                            override fun onFail(throwable: Throwable) {
                                sendMessageResponse(lastMethod, "CARD_DETECTION_FAILED", throwable.toString(), false)
                                cardDetectionRequest = null
                            }
                        })
                        .build()
                    try {
                        Zoop.post(cardDetectionRequest!!)
                    } catch (ex: Exception) {
                        // A refused request is not pending, so the next enable starts a fresh one.
                        cardDetectionRequest = null
                        throw ex
                    }
                }
                result.success("wait")

            }
            "cardDetectionDisable" -> {
                // Disabling cancels and forgets the pending detection; with none pending it just
                // answers 'ok'.
                cardDetectionRequest?.let {
                    it.cancel()
                    cardDetectionRequest = null
                }
                result.success("ok")
            }
            "voidCharge" -> {
                val json = JSONObject(params)
                if (json.has("id")) {
                    // id is a required string and is handed to VoidTransactionCallback together
                    // with this plugin.
                    val id = json.getString("id")
                    voidRequest = SmartPOSPlugin.createVoidRequestBuilder()
                        .callback(object : Callback<SmartPOSVoidResponse>() {
                            override fun onFail(throwable: Throwable) {
                                sendMessageResponse(lastMethod, "PAYMENT_VOID_FAILED", throwable.toString(), false)
                            }

                            override fun onSuccess(smartPOSVoidResponse: SmartPOSVoidResponse) {
                                Log.d("Transaction", smartPOSVoidResponse.transaction)
                                Log.d("Transaction", smartPOSVoidResponse.transactionData.customerReceipt!!)
                                Log.d("Transaction", smartPOSVoidResponse.transactionData.sellerReceipt!!)
                                // The whole response object is sent through its toString(), not as
                                // the JSON object the payment results use.
                                sendMessageResponse(lastMethod, "PAYMENT_VOID_SUCCESS", "Transação cancalada com sucesso.", smartPOSVoidResponse.toString(), true)
                            }

                            override fun onStart() {
                                sendMessageResponse(lastMethod, "SHOW_MESSAGE", "Processando ...", true)
                            }

                            override fun onComplete() {
                                sendMessageResponse(lastMethod, "SHOW_MESSAGE", "Concluído!", true)
                            }
                        })
                        .voidTransactionCallback(VoidTransactionCallback(id, this))
                        // A void has no payment type: the card's application menu is answered as the SDK
                        // treats a request without an option, DEBIT.
                        .menuSelectionCallback(PaymentTypeSelectCallback(Option.DEBIT, this))
                        .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                            override fun onSuccess(messageData: MessageCallbackRequestField.MessageData){
                                sendMessageResponse(lastMethod, "SHOW_MESSAGE", messageData.message, true)
                            }

                            override fun onFail(throwable: Throwable) {
                                sendMessageResponse(lastMethod, "PAYMENT_VOID_FAILED", throwable.toString(), false)
                            }

                        })
                        .build()
                    // Stored so abortVoid can cancel it, and like paymentRequest it stays set
                    // after the void finishes.
                    Zoop.post(voidRequest!!)

                    result.success("wait")
                } else {
                    result.error("invalid parameters", "parameters required not found.", null)
                }
            }
            "setSettings" -> {
                try {
                    val json = JSONObject(params)
                    // Both keys are checked before posting, but type is only read inside the
                    // callback, so an unknown type still answers 'wait' and then sends
                    // SET_SETTINGS_FAILED.
                    if (json.has("type") && json.has("value")) {
                        val request = SmartPOSPlugin.createPublicDeviceRequestBuilder()
                            .callback(object : Callback<WeakReference<PublicDevice>>() {
                                override fun onFail(throwable: Throwable) {
                                    sendMessageResponse(lastMethod, "SET_SETTINGS_FAILED", throwable.toString(), false)
                                }

                                override fun onSuccess(publicDeviceWeakReference: WeakReference<PublicDevice>) {
                                    val publicDevice: PublicDevice? = publicDeviceWeakReference.get()
                                    if (publicDevice == null) {
                                        sendMessageResponse(lastMethod, "SET_SETTINGS_FAILED", "Operação bloqueada.", false)
                                    }else{
                                        try{
                                            // MenuPasswordEnabled sets the menu password flag, and
                                            // NavigationKeyEnabled applies one value to BACK, HOME
                                            // and RECENT together; a successful change sends no
                                            // message.
                                            if (json.getString("type") == "MenuPasswordEnabled" ){
                                                publicDevice.menuPasswordEnabled = json.getBoolean("value")
                                            }else if (json.getString("type") == "NavigationKeyEnabled"){
                                                publicDevice.setNavigationKeyEnabled(TerminalSystem.NavigationKey.BACK, json.getBoolean("value"))
                                                publicDevice.setNavigationKeyEnabled(TerminalSystem.NavigationKey.HOME, json.getBoolean("value"))
                                                publicDevice.setNavigationKeyEnabled(TerminalSystem.NavigationKey.RECENT, json.getBoolean("value"))
                                            } else{
                                                sendMessageResponse(lastMethod, "SET_SETTINGS_FAILED", "Tipo não encontrado.", false)
                                            }
                                        }catch (ex: JSONException){
                                            ex.printStackTrace()
                                            sendMessageResponse(lastMethod, "SET_SETTINGS_FAILED", ex.message!!, false)
                                        }

                                    }
                                }
                            })
                            .build()
                        Zoop.post(request)
                        result.success("wait")
                    } else {
                        result.error("invalid parameters", "parameters required not found.", null)
                    }
                }catch (ex: JSONException){
                    ex.printStackTrace()
                    result.error("SetSettings", ex.message, ex.cause)
                }
            }
            "checkIfKey" -> {
                val request =  SmartPOSPlugin.createZoopKeyValidationRequestBuilder()
                    .callback(object : Callback<SmartPOSZoopKeyValidationResponse>() {
                        override fun onSuccess(response: SmartPOSZoopKeyValidationResponse) {
                            // hasKey is sent as the text 'true' or 'false' in the message field.
                            sendMessageResponse(lastMethod,"CHECK_IF_KEY_RESULT", if (response.hasKey) "true" else "false", true )
                        }
                        override fun onFail(throwable: Throwable) {
                            sendMessageResponse(lastMethod,"CHECK_IF_KEY_FAILED", throwable.toString(), false )
                        }
                    })
                    .build()
                Zoop.post(request)

                result.success("wait")
            }
            "printReport" -> {
                try {
                    val json = JSONObject(params)
                    if (json.has("type") || json.has("threshold")) {
                        val type = json.getString("type")
                        // Allowed types are detailed_report, consolidated_report and shift_report,
                        // and their uppercased form is looked up in ReceiptType, so 'shift_report'
                        // becomes SHIFT_REPORT.
                        if (type != "detailed_report" && type != "consolidated_report" && type != "shift_report") {
                            result.error("invalid parameters", "type is invalid.", null)
                            return
                        }
                        // threshold is checked even for shift reports, which do not use it, and a
                        // bad value gets the same 'type is invalid.' text.
                        val threshold = json.getString("threshold")
                        if (threshold != "today" && threshold != "yesterday" && threshold != "day_before_yesterday") {
                            result.error("invalid parameters", "type is invalid.", null)
                            return
                        }
                        val builder = SmartPOSPlugin.createReportsRequestBuilder()
                            .receiptType(ReceiptType.valueOf(type.uppercase()))
                            .callback(PrintReportCallback(type, this))
                        // Shift reports pass a null shift id, and the others filter by the
                        // threshold, so 'day_before_yesterday' becomes
                        // ReportThreshold.DAY_BEFORE_YESTERDAY.
                        if (type == "shift_report"){
                            builder.shiftId(null)
                        }else{
                            builder.reportFilter(ReportFilter(ReportThreshold.valueOf(threshold.uppercase())))
                        }
                        // PrintReportCallback gets the report type and this plugin, and the call
                        // itself only answers 'wait'.
                        Zoop.post(builder.build())
                        result.success("wait")

                    } else {
                        result.error("invalid parameters", "parameters required not found.", null)
                    }
                }catch (ex: JSONException){
                    ex.printStackTrace()
                    result.error("PrintReport", ex.message, ex.cause)
                }
            }
            "abortVoid" -> {
                // Works like abortCharge, but for the stored void request.
                voidRequest?.let {
                    it.cancel()
                    voidRequest = null
                }
                result.success("ok")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * This needs activity, so it must run after onAttachedToActivity. Environment, log level,
     * strictness and timeout are applied after a successful Zoop.initialize. SmartPOSPlugin is
     * plugged at most once per engine attachment.
     */
    fun initialize(credentials: InitializeData.Credentials?) {
        val res = Zoop.initialize(activity!!, InitializeConfig(credentials))
        // The settings below and plug throw while the SDK is uninitialized, so a failed initialize
        // ends here.
        if (res != InitResult.SUCCESS)
            return sendMessageResponse(lastMethod, "INIT_FAILED","Falha na inicialização do terminal", false)

        // Each successful initialize sets Production, debug logging, non-strict mode and a timeout
        // of 15000, and none of these come from the Dart side.
        Zoop.setEnvironment(Environment.Production)

        Zoop.setLogLevel(LogLevel.Debug)

        Zoop.setStrict(false)

        Zoop.setTimeout(15000)

        if (Zoop.findPlugin(SmartPOSPlugin::class) == null) {
            Zoop.plug(SmartPOSPlugin(Zoop.constructorParameters()))
        }
        sendMessageResponse(lastMethod, "INIT_SUCCESS","Terminal iniciado com sucesso", true)
    }


    /**
     * Polls printer.start until it returns 0: 1 waits 100 ms and tries again, while 2, 8, 9 or any
     * other nonzero code sends an ERROR message under the method name 'printer' and returns -1.
     */
    private fun printerStart(printer: IPrinter): Int {
        var result = 0
        try {
            do {
                result = printer.start()
                if (result == 1) {
                    SystemClock.sleep(100)
                } else if (result == 2) {
                    sendMessageResponse("printer", "ERROR", "Printer is Out of Paper", false)
                    return -1
                } else if (result == 8) {
                    sendMessageResponse("printer", "ERROR", "Printer is too hot", false)
                    return -1
                } else if (result == 9) {
                    sendMessageResponse("printer", "ERROR", "Voltage is too low!", false)
                    return -1
                } else if (result != 0) {
                    sendMessageResponse("printer", "ERROR", "Data lenght except!", false)
                    return -1
                }
            } while (result != 0)
        } catch (e: PrinterDevException) {
            // Device exceptions are logged and rethrown, so the caller's catch turns them into an
            // error reply.
            e.printStackTrace()
            throw e
        }
        return result
    }
    /**
     * Channel calls are posted to the activity's UI thread, where Flutter expects platform channel
     * calls to run, and both activity and channel must already be set by the attach callbacks.
     */
    fun invokeMethodUIThread(name:String, arguments:String) {
        activity!!.runOnUiThread {
            channel!!.invokeMethod(name, arguments)
        }
    }

    /**
     * Builds the prompt format {success:true, type:'requestInfo', data:{type, message}}, which the
     * Dart side can tell apart from results by the top-level type.
     */
    fun sendRequestInfo(method: String, type: String, message: String){
        val data = JSONObject()
        data.put("success", true)
        data.put("type","requestInfo")
        data.put("data", JSONObject())
        data.getJSONObject("data").put("type", type)
        data.getJSONObject("data").put("message", message)
        invokeMethodUIThread(method,data.toString())
    }
    /**
     * Same prompt format, with an extra list array inside data.
     */
    fun sendRequestInfo(method: String, type: String, message: String, list: JSONArray){
        val data = JSONObject()
        data.put("success", true)
        data.put("type","requestInfo")
        data.put("data", JSONObject())
        data.getJSONObject("data").put("type", type)
        data.getJSONObject("data").put("message", message)
        data.getJSONObject("data").put("list", list)
        invokeMethodUIThread(method,data.toString())
    }
    /**
     * Results and progress use type 'message', so SHOW_MESSAGE with 'Processando ...' becomes
     * {success:true, type:'message', data:{type:'SHOW_MESSAGE', message:'Processando ...'}}.
     */
    fun sendMessageResponse(method: String, type: String, message: String, success: Boolean){
        val data = JSONObject()
        data.put("success", success)
        data.put("type","message")
        data.put("data", JSONObject())
        data.getJSONObject("data").put("type", type)
        data.getJSONObject("data").put("message", message)
        invokeMethodUIThread(method,data.toString())
    }
    /**
     * Adds the payload as data.data, and since it is a string, JSON payloads such as payment
     * details arrive encoded twice and the Dart side has to decode the inner string again.
     */
    fun sendMessageResponse(method: String, type: String, message: String, data:String, success: Boolean){
        val json = JSONObject()
        json.put("success", success)
        json.put("type","message")
        json.put("data", JSONObject())
        json.getJSONObject("data").put("type", type)
        json.getJSONObject("data").put("message", message)
        json.getJSONObject("data").put("data", data)
        invokeMethodUIThread(method,json.toString())
    }
    companion object{
        /**
         * Obtained once when the companion loads, and printing gets its DAL from this instance
         * with the current activity.
         */
        var neptuneLiteUser: NeptuneLiteUser = NeptuneLiteUser.getInstance()
        /**
         * Shared by every message sender, and null until onAttachedToEngine runs.
         */
        var channel: MethodChannel? = null
        /**
         * Pending requests are kept so the abort and disable methods can cancel them, and each new
         * charge, void, activation or detection replaces its field.
         */
        var paymentRequest: Request? = null
        var voidRequest: Request? = null
        var activateRequest: Request? = null
        var cardDetectionRequest: Request? = null
        var activity: Activity? = null
        /**
         * The latest input prompt from a card payment, answered by responseInfo.
         */
        var requestInput: UserInput? = null
        /**
         * Name of the most recent incoming method call, and initialize sends its result under it.
         */
        var lastMethod: String = ""
        /**
         * QR payload of the most recent Pix charge, copied into that charge's success data.
         */
        var lastPixCode = ""
    }
}
