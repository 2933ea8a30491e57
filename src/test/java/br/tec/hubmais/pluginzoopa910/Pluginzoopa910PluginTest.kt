/*
 * Drives the payment plugin the way Dart does: each test sends method calls on its channel and
 * reads two kinds of answers. The immediate Result, caught by call, is usually "success wait". The
 * outcome arrives later as messages the plugin sends back, which the listener set in launch
 * gathers into toDart and awaitData picks out by type. System properties set before a call shape
 * what the device reports (card, card data, printer status, key), and printer and settings output
 * is read from the captured standard output. The payment server process is started once for the
 * class, then launch, each test and shutdown run in that order.
 */
package br.tec.hubmais.pluginzoopa910

import android.graphics.Bitmap
import br.net.norlavik.multiapp.MainActivity
import com.welvetix.pos.Zoop
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.type.Option
import io.flutter.console.Device
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import paymentserver.PaymentServerProcess

@RunWith(RobolectricTestRunner::class)
class Pluginzoopa910PluginTest {
    /** Each call the plugin sends to Dart: its envelope's data, with the method under "method". */
    private val toDart = mutableListOf<JSONObject>()
    /**
     * Receives everything written to standard output from launch on; printer lines ("[printer]
     * ...") and settings lines ("[system] ...") are asserted from it.
     */
    private val printed = ByteArrayOutputStream()
    /**
     * The real standard output, kept so shutdown can put it back.
     */
    private val out = System.out
    private val device = Device(false)
    /**
     * The Dart executor of the activity started in launch; calls go out through it and the
     * plugin's messages come back through it.
     */
    private lateinit var messenger: BinaryMessenger

    companion object {
        /**
         * Starts the payment server process once, before the first test of the class.
         */
        @BeforeClass @JvmStatic
        fun startServer() = PaymentServerProcess.ensureStarted()
    }

    @Before
    fun launch() {
        // The serial the device reports; serialNumberRequest, the activation's terminal field and
        // the payment's seller name are all checked against this value.
        System.setProperty("pax.sn", "1170009100")
        // Autoflush is on, so printed lines reach the buffer where the polling loops can see them.
        System.setOut(PrintStream(printed, true))
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        // Each message the plugin sends toward Dart arrives as a JSON string; its data object is
        // kept with the method name added, so a test can tell which call produced it.
        messenger.setListener { _, method, arguments ->
            toDart.add(JSONObject(arguments as String).getJSONObject("data").put("method", method))
        }
    }

    @After
    fun shutdown() {
        // Every test ends by shutting the plugin down, and that call must answer at once with
        // "success ok".
        assertEquals("success ok", call("shutdown"))
        System.setOut(out)
        // Clears each card, printer and key property a test may have set, so none of them carries
        // over into the next test.
        listOf("pax.icc.card", "pax.mag.swiped", "pax.printer.status", "ppcomp.dukpt.33", "ppcomp.card.pan", "ppcomp.card.expiry",
            "ppcomp.card.pin", "ppcomp.card.track2", "ppcomp.card.apps").forEach { System.clearProperty(it) }
    }

    /** Sends a call on the plugin's channel as Dart does and gives its Result. */
    private fun call(method: String, json: String? = null): String {
        // Stays empty if no Result callback fires during send; a reply that comes later is lost,
        // so an empty string means the call gave no immediate answer.
        var answer = ""
        messenger.send("pluginzoopa910", MethodCall(method, json), object : MethodChannel.Result {
            // Keeps the result's text, e.g. "success wait" for a call whose outcome comes later as
            // messages.
            override fun success(result: Any?) { answer = "success $result" }
            // Only the code is kept; tests compare against texts such as "error invalid
            // parameters".
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /** Runs the device until the plugin has sent a message of the type, and gives it as "<method> <type> <message>". */
    private fun await(type: String): String = awaitData(type).let { "${it["method"]} $type ${it["message"]}" }

    /** Runs the device until the plugin has sent a message of the type, and gives that message's data. */
    private fun awaitData(type: String): JSONObject {
        // Gives the plugin up to 30 seconds to send the message before the test fails.
        val until = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < until) {
            // Takes the oldest matching message out of the list, so a second wait for the same
            // type needs a new message; messages of other types stay for later waits.
            toDart.firstOrNull { it["type"] == type }?.let { toDart.remove(it); return it }
            // Lets the device work for 20 ms between checks of the list.
            device.run(20)
        }
        // The failure lists every message still unclaimed, to show what came instead.
        throw AssertionError("no $type in $toDart")
    }

    /**
     * init answers "success wait" at once and reports INIT_SUCCESS later. With credentials, their
     * three JSON fields must land in the SDK's session as marketplace, seller and access key. An
     * empty marketplace_id passes the call and fails later as INIT_FAILED, while a missing
     * publishable_key is refused on the call itself.
     */
    @Test
    fun initAndInitCredentialsStartTheSdkWithTheCredentialsGivenOrFail() {
        assertEquals("success wait", call("init"))
        assertEquals("init INIT_SUCCESS Terminal iniciado com sucesso", await("INIT_SUCCESS"))
        // The SDK is shut down so the next call starts it afresh with the credentials given.
        Zoop.shutdown()
        assertEquals("success wait", call("initCredentials", """{"marketplace_id":"m1","seller_id":"s1","publishable_key":"k1"}"""))
        await("INIT_SUCCESS")
        // Reads the session from the configuration service the SDK holds, to compare it with the
        // JSON sent.
        val session = (Zoop.constructorParameters().locator.accessor().get(ConfigurationService::class) as ConfigurationService).session
        assertEquals(listOf("m1", "s1", "k1"), listOf(session.marketplace, session.seller, session.accessKey))
        Zoop.shutdown()
        call("initCredentials", """{"marketplace_id":"","seller_id":"s1","publishable_key":"k1"}""")
        await("INIT_FAILED")
        assertEquals("error invalid parameters", call("initCredentials", """{"marketplace_id":"m1","seller_id":"s1"}"""))
    }

    /**
     * An activation sends ACTIVATE_START, a non-empty token, the credentials as a JSON string and
     * then ACTIVATE_COMPLETE. A second activate while one waits at its token cancels the waiting
     * one, which ends with ACTIVATE_FAILED and still sends ACTIVATE_COMPLETE.
     */
    @Test
    fun activateShowsTheTokenThenTheCredentialsAndASecondActivateCancelsTheFirst() {
        call("init")
        assertEquals("success wait", call("activate"))
        awaitData("ACTIVATE_START")
        assertTrue(awaitData("ACTIVATE_TOKEN").getString("data").isNotEmpty())
        val credentials = JSONObject(awaitData("ACTIVATE_SUCCESS").getString("data"))
        // The terminal in the credentials is the serial set in launch.
        assertEquals("1170009100", credentials.getString("terminal"))
        assertTrue(listOf("marketplace_id", "seller_id", "publishable_key", "seller_name").all { credentials.getString(it).isNotEmpty() })
        assertEquals("activate ACTIVATE_COMPLETE O Terminal foi ativado com sucesso!", await("ACTIVATE_COMPLETE"))
        // Starts a new activation and waits until it shows its token, so the next call meets one
        // in progress.
        call("activate")
        awaitData("ACTIVATE_TOKEN")
        call("activate")
        assertEquals("Operação Cancelada", awaitData("ACTIVATE_FAILED").getString("data"))
        await("ACTIVATE_COMPLETE")
    }

    /** Starts the SDK and activates the terminal on the server stand-in, as a user does first. */
    private fun activated() {
        // The replies are not checked here; only the final ACTIVATE_COMPLETE is awaited.
        call("init")
        call("activate")
        await("ACTIVATE_COMPLETE")
        // Drops the activation's messages, so later waits only see what the test's own calls send.
        toDart.clear()
    }

    /**
     * Besides reaching TABLE_LOAD_SUCCESS, the load must not send a TABLE_LOAD_FAILED in the two
     * seconds that follow.
     */
    @Test
    fun tableLoadLoadsTheTablesWithoutAFailureAfterItsSuccess() {
        activated()
        assertEquals("success wait", call("tableLoad"))
        assertEquals("tableLoad SHOW_MESSAGE CARREGANDO TABELAS", await("SHOW_MESSAGE"))
        await("TABLE_LOAD_SUCCESS")
        // Extra time in which a late failure message would arrive and be caught by the filter
        // below.
        device.run(2000)
        assertEquals(listOf<JSONObject>(), toDart.filter { it["type"] == "TABLE_LOAD_FAILED" })
    }

    /** Loads the tables (else the charge loads them), presents the card (inserted, else as [card] says) and charges, up to the card prompt. */
    private fun chargedWithCard(json: String, card: Map<String, String> = mapOf("pax.icc.card" to "true"), loadTables: Boolean = true) {
        // Every charge runs on an activated terminal; tables are loaded first unless the test
        // wants the charge to load them itself.
        activated()
        if (loadTables) {
            call("tableLoad")
            await("TABLE_LOAD_SUCCESS")
        }
        // After old messages are cleared, the card properties are set: the given map plus a fixed
        // card number, expiry, PIN and key. With no map given only the inserted-card flag is
        // added; a swipe test passes its own map, so the inserted flag is not set.
        toDart.clear()
        (card + mapOf("ppcomp.card.pan" to "4761739001010010", "ppcomp.card.expiry" to "301231",
            "ppcomp.card.pin" to "4321", "ppcomp.dukpt.33" to "FFFF9876543210E00001:0123456789ABCDEFFEDCBA9876543210"))
            .forEach { (name, value) -> System.setProperty(name, value) }
        // The call answers at once; the charge then reports its steps in order: processing, table
        // loading when none were loaded before, and the prompt to insert or swipe the card.
        assertEquals("success wait", call("charge", json))
        assertEquals("charge SHOW_MESSAGE Processando ...", await("SHOW_MESSAGE"))
        if (!loadTables) assertEquals("charge SHOW_MESSAGE CARREGANDO TABELAS", await("SHOW_MESSAGE"))
        assertEquals("charge SHOW_MESSAGE INSIRA OU PASSE O CARTAO", await("SHOW_MESSAGE"))
    }

    /** Charges with the card inserted; gives the PAYMENT_SUCCESS data. */
    private fun paidWithCard(json: String, loadTables: Boolean = true): JSONObject {
        chargedWithCard(json, loadTables = loadTables)
        // An inserted card goes through PIN entry, whose start message comes before the payment.
        awaitData("PIN_START")
        // The payment arrives as a JSON string inside the message data.
        return JSONObject(awaitData("PAYMENT_SUCCESS").getString("data"))
    }

    /**
     * The amount comes back as sent, "12.34", with the payment type, a non-empty NSU and a seller
     * name that contains the serial set in launch.
     */
    @Test
    fun debitChargeReadsTheCardAndAnswersThePaymentWithTheAmountAndType() {
        val payment = paidWithCard("""{"amount":"12.34","payment_type":"debit","auto_print":false}""")
        assertEquals(listOf("12.34", "debit"), listOf("value", "payment_type").map { payment.getString(it) })
        assertTrue(payment.getString("nsu").isNotEmpty())
        assertEquals("LOJA 1170009100", payment.getString("seller_name"))
    }

    /**
     * Without tableLoad beforehand, the charge shows CARREGANDO TABELAS between its first message
     * and the card prompt, and still pays.
     */
    @Test
    fun aChargeWithNoTablesStoredLoadsThemFirstAndPays() {
        val payment = paidWithCard("""{"amount":"12.34","payment_type":"debit","auto_print":false}""", loadTables = false)
        assertEquals("12.34", payment.getString("value"))
    }

    /**
     * The card property lists two applications before paying; the debit charge still answers with
     * type debit, and voiding it by its id sends PAYMENT_VOID_SUCCESS whose data mentions that id.
     */
    @Test
    fun voidChargeVoidsAPaymentOfTheRunReadingACardWithTwoApplications() {
        System.setProperty("ppcomp.card.apps", "CREDITO,DEBITO")
        val payment = paidWithCard("""{"amount":"20.00","payment_type":"debit","auto_print":false}""")
        assertEquals("debit", payment.getString("payment_type"))
        assertEquals("success wait", call("voidCharge", """{"id":"${payment.getString("id")}"}"""))
        assertTrue(awaitData("PAYMENT_VOID_SUCCESS").getString("data").contains(payment.getString("id")))
    }

    /**
     * installments is sent as the number 3 and read back as the string "3". With auto_print on,
     * the establishment copy must reach the printer output within ten seconds of the payment.
     */
    @Test
    fun creditChargeInInstallmentsAnswersTheInstallmentsAndPrintsTheEstablishmentReceipt() {
        val payment = paidWithCard("""{"amount":"300.45","payment_type":"credit","installments":3,"auto_print":true}""")
        assertEquals(listOf("300.45", "credit", "3"), listOf("value", "payment_type", "installments").map { payment.getString(it) })
        val until = System.currentTimeMillis() + 10000
        // Polls the captured output every 50 ms of device time until the receipt line shows or the
        // time is up.
        while (!printed.toString().contains("[printer] VIA ESTABELECIMENTO") && System.currentTimeMillis() < until) device.run(50)
        // On failure, the assertion message is the whole printed text.
        assertTrue(printed.toString(), printed.toString().contains("[printer] VIA ESTABELECIMENTO"))
    }

    /**
     * A swiped card makes the charge ask for the CVV; answering through responseInfo gives
     * "success ok" at once and lets the payment finish. The value sent as "20.00" comes back as
     * "20".
     */
    @Test
    fun swipedCardChargeAsksTheCvvAndPaysOnceResponseInfoAnswersIt() {
        chargedWithCard("""{"amount":"20.00","payment_type":"credit","auto_print":false}""",
            mapOf("pax.mag.swiped" to "true", "ppcomp.card.track2" to "4761739001010010=3012101"))
        assertEquals("charge CVV Informe o CVV do cartão.", await("CVV"))
        assertEquals("success ok", call("responseInfo", """{"object":"123"}"""))
        val payment = JSONObject(awaitData("PAYMENT_SUCCESS").getString("data"))
        assertEquals(listOf("20", "credit"), listOf("value", "payment_type").map { payment.getString(it) })
    }

    /**
     * A pix charge sends its QR code first; the payment that follows carries the same code as
     * pix_code.
     */
    @Test
    fun pixChargeSendsTheQrCodeThenThePaymentWithThatCode() {
        activated()
        assertEquals("success wait", call("charge", """{"amount":"12.34","payment_type":"pix"}"""))
        val qrCode = awaitData("PAYMENT_PIX_QRCODE").getString("data")
        val payment = JSONObject(awaitData("PAYMENT_SUCCESS").getString("data"))
        assertEquals(listOf("12.34", "pix", qrCode), listOf("value", "payment_type", "pix_code").map { payment.getString(it) })
    }

    /**
     * After the QR code, abortCharge answers "success ok", the charge fails, and no
     * PAYMENT_SUCCESS comes in the next three seconds.
     */
    @Test
    fun abortChargeCancelsAPendingPix() {
        activated()
        call("charge", """{"amount":"5.00","payment_type":"pix"}""")
        awaitData("PAYMENT_PIX_QRCODE")
        assertEquals("success ok", call("abortCharge"))
        await("PAYMENT_FAILED")
        device.run(3000)
        assertEquals(listOf<JSONObject>(), toDart.filter { it["type"] == "PAYMENT_SUCCESS" })
    }

    /**
     * One pix payment comes first, so the reports have a transaction. Each of the three report
     * types answers "success wait" and later PRINT_REPORT_SUCCESS with the type as its message; an
     * unknown type ("weekly") or threshold ("tomorrow") is refused on the call.
     */
    @Test
    fun printReportAnswersEachReportTypeAfterAPaymentAndRejectsBadTypeOrThreshold() {
        activated()
        call("charge", """{"amount":"3.00","payment_type":"pix"}""")
        await("PAYMENT_SUCCESS")
        for (type in listOf("detailed_report", "consolidated_report", "shift_report")) {
            assertEquals("success wait", call("printReport", """{"type":"$type","threshold":"today"}"""))
            assertEquals("printReport PRINT_REPORT_SUCCESS $type", await("PRINT_REPORT_SUCCESS"))
        }
        assertEquals("error invalid parameters", call("printReport", """{"type":"weekly","threshold":"today"}"""))
        assertEquals("error invalid parameters", call("printReport", """{"type":"detailed_report","threshold":"tomorrow"}"""))
    }

    /**
     * Needs only init; the serial comes back as a message, not as the call's result.
     */
    @Test
    fun serialNumberRequestAnswersTheDeviceSerial() {
        call("init")
        assertEquals("success wait", call("serialNumberRequest"))
        assertEquals("serialNumberRequest SERIAL_NUMBER 1170009100", await("SERIAL_NUMBER"))
    }

    /**
     * A JSON argument that fails to parse is answered notImplemented, and the plugin keeps
     * answering later calls.
     */
    @Test
    fun aMalformedJsonArgumentIsAnsweredNotImplementedAndTheAppAnswersTheNextCall() {
        call("init")
        assertEquals("notImplemented", call("responseInfo", "{bad"))
        assertEquals("success wait", call("serialNumberRequest"))
        await("SERIAL_NUMBER")
    }

    /**
     * With no key property set at first the check reports false; once the key property is set, the
     * next check reports true.
     */
    @Test
    fun checkIfKeyTellsWhetherThePinpadHoldsTheKey() {
        call("init")
        assertEquals("success wait", call("checkIfKey"))
        assertEquals("checkIfKey CHECK_IF_KEY_RESULT false", await("CHECK_IF_KEY_RESULT"))
        System.setProperty("ppcomp.dukpt.33", "FFFF9876543210E00000:0123456789ABCDEFFEDCBA9876543210")
        call("checkIfKey")
        assertEquals("checkIfKey CHECK_IF_KEY_RESULT true", await("CHECK_IF_KEY_RESULT"))
    }

    /**
     * MenuPasswordEnabled true prints one [system] line and NavigationKeyEnabled false prints one
     * for each of the three navigation keys; an unknown type fails later with SET_SETTINGS_FAILED.
     */
    @Test
    fun setSettingsChangesTheDeviceAndRejectsAnUnknownType() {
        call("init")
        assertEquals("success wait", call("setSettings", """{"type":"MenuPasswordEnabled","value":true}"""))
        assertEquals("success wait", call("setSettings", """{"type":"NavigationKeyEnabled","value":false}"""))
        call("setSettings", """{"type":"Brightness","value":true}""")
        assertEquals("setSettings SET_SETTINGS_FAILED Tipo não encontrado.", await("SET_SETTINGS_FAILED"))
        // The two settings run apart on the device, so their lines may come in either order.
        device.run(1000)
        // Only the lines the settings print under the [system] prefix are compared.
        val system = printed.toString().lines().filter { it.startsWith("[system]") }
        assertEquals(setOf("settingsNeedPassword=true", "navigationKey.BACK=false", "navigationKey.HOME=false",
            "navigationKey.RECENT=false"), system.map { it.removePrefix("[system] ") }.toSet())
    }

    /**
     * The card is inserted only after detection has run 300 ms with none present. After a disable,
     * an inserted card sends no CARD_DETECTED within 500 ms.
     */
    @Test
    fun cardDetectionReportsAnInsertedCardUntilDisabled() {
        call("init")
        assertEquals("success wait", call("cardDetectionEnable"))
        device.run(300)
        System.setProperty("pax.icc.card", "true")
        assertEquals("cardDetectionEnable CARD_DETECTED true", await("CARD_DETECTED"))
        // The card is taken out and detection enabled again, so the disable below stops a running
        // detection.
        System.clearProperty("pax.icc.card")
        call("cardDetectionEnable")
        assertEquals("success ok", call("cardDetectionDisable"))
        device.run(300)
        System.setProperty("pax.icc.card", "true")
        device.run(500)
        // No new CARD_DETECTED arrived; the earlier one was already taken out of the list by
        // await.
        assertEquals(listOf<JSONObject>(), toDart.filter { it["type"] == "CARD_DETECTED" })
    }

    /**
     * A 40 by 20 PNG is written to a temporary file for printImage. Both calls answer "success ok"
     * at once, the output shows the text line followed directly by the bitmap's size, and
     * printText without text is refused.
     */
    @Test
    fun printTextAndPrintImagePrintOnThePrinter() {
        val image = File.createTempFile("logo", ".png")
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        assertEquals("success ok", call("printText", """{"text":"Obrigado!"}"""))
        assertEquals("success ok", call("printImage", JSONObject().put("path", image.path).toString()))
        assertTrue(printed.toString(), printed.toString().contains("[printer] Obrigado!\n[printer] [bitmap 40x20]"))
        assertEquals("error invalid parameters", call("printText", "{}"))
    }

    /**
     * Each printer status value makes printText give no immediate answer and send an ERROR message
     * under the method name "printer" with the matching text, e.g. status "8" gives "Printer is
     * too hot".
     */
    @Test
    fun printerProblemsAreSentAsPrinterErrors() {
        for ((status, message) in listOf("2" to "Printer is Out of Paper", "8" to "Printer is too hot", "9" to "Voltage is too low!")) {
            System.setProperty("pax.printer.status", status)
            // An empty string means no Result came back during the call.
            assertEquals("", call("printText", """{"text":"x"}"""))
            assertEquals("printer ERROR $message", await("ERROR"))
        }
    }

    /**
     * A method name the plugin does not handle is answered notImplemented.
     */
    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("nosuch"))
    }

    /**
     * The payment that finishes after responseInfo is still sent under the method "charge", not
     * "responseInfo".
     */
    @Test
    fun aSwipedCardChargeAnswersItsPaymentUnderChargeAfterResponseInfo() {
        chargedWithCard("""{"amount":"20.00","payment_type":"credit","auto_print":false}""",
            mapOf("pax.mag.swiped" to "true", "ppcomp.card.track2" to "4761739001010010=3012101"))
        await("CVV")
        call("responseInfo", """{"object":"123"}""")
        assertEquals("charge", awaitData("PAYMENT_SUCCESS")["method"])
    }

    /**
     * A path to no file is refused on the call itself.
     */
    @Test
    fun printImageOfAMissingFileIsAnsweredAnError() {
        assertEquals("error invalid parameters", call("printImage", """{"path":"/nosuch.png"}"""))
    }

    /**
     * cardDetectionEnable before init is answered notImplemented, and that refusal does not stop a
     * later enable after init from detecting a card.
     */
    @Test
    fun cardDetectionStartsAfterAnEnableRefusedBeforeInit() {
        assertEquals("notImplemented", call("cardDetectionEnable"))
        call("init")
        call("cardDetectionEnable")
        System.setProperty("pax.icc.card", "true")
        assertEquals("cardDetectionEnable CARD_DETECTED true", await("CARD_DETECTED"))
    }

    /**
     * The callback is built directly with a new plugin instance; failing it with an exception that
     * has no message sends PAYMENT_FAILED whose data is the exception's text, which for a
     * message-less RuntimeException is just its class name.
     */
    @Test
    fun aMenuFailureWithoutAMessageIsSentAsAPaymentFailure() {
        PaymentTypeSelectCallback(Option.CREDIT, Pluginzoopa910Plugin()).fail(RuntimeException())
        assertEquals("java.lang.RuntimeException", awaitData("PAYMENT_FAILED").getString("data"))
    }

    /**
     * A report failure without a message sends PRINT_REPORT_FAILED with a fixed text under
     * message, not under data.
     */
    @Test
    fun aReportFailureWithoutAMessageIsSent() {
        PrintReportCallback("detailed_report", Pluginzoopa910Plugin()).fail(RuntimeException())
        assertEquals("Ocorreu um erro ao solicitar o relatório.", awaitData("PRINT_REPORT_FAILED").getString("message"))
    }
}
