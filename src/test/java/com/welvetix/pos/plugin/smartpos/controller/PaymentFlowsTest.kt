package com.welvetix.pos.plugin.smartpos.controller

import android.os.Looper
import com.welvetix.pos.Zoop
import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.plugin.smartpos.SmartPOSPlugin
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSMenuOptions
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPaymentResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSTableLoadResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSVoidResponse
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.TestParameters
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentserver.PaymentServerProcess

/** The SDK's requests, joined as the payment plugin joins them, against the payment server and device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PaymentFlowsTest {
    companion object {
        const val SERIAL = "SNFLOWS01"

        @BeforeClass
        @JvmStatic
        fun server() {
            PaymentServerProcess.ensureStarted()
        }
    }

    /** Completes with what the SDK hands to onSuccess, or fails with what it hands to onFail. */
    class Outcome<T> : Callback<T>() {
        val result = CompletableFuture<T>()
        override fun onSuccess(response: T) { result.complete(response) }
        override fun onFail(error: Throwable) { result.completeExceptionally(error) }
    }

    /** For the progress callbacks (messages, PIN, input, QR code) that a flow requires. */
    class Ignored<T> : Callback<T>() {
        override fun onSuccess(response: T) {}
        override fun onFail(error: Throwable) {}
    }

    /** Idles the main looper until the outcome arrives (60 s at most: the machine may be busy); its success value, or its failure thrown. */
    private fun <T> await(outcome: Outcome<T>): T {
        val end = System.currentTimeMillis() + 60_000
        while (!outcome.result.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        if (!outcome.result.isDone) throw AssertionError("no callback within 60 s")
        return outcome.result.join()
    }

    private fun <T> post(request: Request, outcome: Outcome<T>): T {
        Zoop.post(request)
        return await(outcome)
    }

    private fun initialize() {
        Zoop.shutdown()
        Zoop.initialize(RuntimeEnvironment.getApplication()) {
            it.credentials { marketplace = "m-$SERIAL"; seller = "s-$SERIAL"; accessKey = "k-$SERIAL" }
        }
        Zoop.setEnvironment(Environment.Production)
        Zoop.setLogLevel(LogLevel.Debug)
        Zoop.plug(SmartPOSPlugin(Zoop.constructorParameters()))
    }

    private fun tableLoad(): SmartPOSTableLoadResponse {
        val done = Outcome<SmartPOSTableLoadResponse>()
        return post(SmartPOSPlugin.createTableLoadRequestBuilder().callback(done).messageCallback(Ignored()).build(), done)
    }

    private fun card(pan: String) {
        System.setProperty("pax.icc.card", "true")
        System.setProperty("ppcomp.card.pan", pan)
        System.setProperty("ppcomp.card.expiry", "301231")
        System.setProperty("ppcomp.card.pin", "4321")
        System.setProperty("ppcomp.dukpt.33", "FFFF9876543210E00001:0123456789ABCDEFFEDCBA9876543210")
    }

    @Before
    fun device() {
        System.setProperty("pax.sn", SERIAL)
        card("4761739001010010")
    }

    @Test
    fun asyncPaymentCutOffAfterItsAuthorizationIsConfirmedThroughTheAsyncEndpoint() {
        initialize()
        tableLoad()
        Zoop.setTestParameters(TestParameters.TestParametersData(timeoutAfterFPS = true))
        Zoop.setTimeout(10_000) // how long the cut-off answer to FPS is awaited
        val done = Outcome<SmartPOSPaymentResponse>()
        val amount = object : Callback<UserInput>() {
            override fun onSuccess(response: UserInput) { response.input("2500") }
            override fun onFail(error: Throwable) {}
        }
        val inFull = object : Callback<SmartPOSMenuOptions>() { // the credit card's option: "À vista"
            override fun onSuccess(response: SmartPOSMenuOptions) { response.options.select(response.options.items.first()) }
            override fun onFail(error: Throwable) {}
        }
        val messages = mutableListOf<String>()
        val shown = object : Callback<MessageCallbackRequestField.MessageData>() {
            override fun onSuccess(response: MessageCallbackRequestField.MessageData) { messages.add(response.message) }
            override fun onFail(error: Throwable) {}
        }
        val data = post(SmartPOSPlugin.createAsyncPaymentRequestBuilder().cardWasInserted(true).callback(done)
            .userInputCallback(amount).menuSelectionCallback(inFull).messageCallback(shown)
            .pinCallback(Ignored()).paymentTypeCallback(Ignored()).build(), done).transactionData
        // The cut-off leaves the authorization unfinished: the SDK resends the confirmation to the async endpoint,
        // and only when that endpoint takes it does the payment succeed with its receipts (else it fails).
        assertTrue(messages.contains("Reenviando confirmação"))
        assertEquals(2500, data.value)
        assertTrue(data.sellerReceipt!!.contains("R$ 25,00"))
    }

    /** Voids as the payment plugin does: the transaction with this id is picked from the server's list. */
    private fun void(id: String): SmartPOSVoidResponse {
        val done = Outcome<SmartPOSVoidResponse>()
        val pick = object : Callback<UserSelection<VoidTransaction>>() {
            override fun onSuccess(response: UserSelection<VoidTransaction>) { response.items.firstOrNull { it.id == id }?.let(response::select) }
            override fun onFail(error: Throwable) {}
        }
        return post(SmartPOSPlugin.createVoidRequestBuilder().callback(done).voidTransactionCallback(pick)
            .menuSelectionCallback(Ignored<SmartPOSMenuOptions>()).messageCallback(Ignored()).build(), done)
    }

    @Test
    fun voidOfACardWithNoApprovedTransactionFails() {
        initialize()
        tableLoad()
        card("5200000000000007")
        val error = try { void("unknown"); null } catch (e: java.util.concurrent.CompletionException) { e.cause }
        assertTrue(error is com.welvetix.pos.exception.ZoopPaymentException)
    }
}
