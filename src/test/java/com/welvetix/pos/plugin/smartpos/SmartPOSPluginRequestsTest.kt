/*
 * Exercises the SDK's request builders for the smart POS plugin without going through Flutter.
 * start installs a package for the given application id, initializes the SDK with a context that
 * reports that id, optionally with credentials, and plugs the plugin; shutdown after each test
 * undoes the initialization. send builds one request around a fresh Outcome and enqueues it inside
 * runBlocking, and the tests read the outcome right after, expecting the callback to have run by
 * then. migrate inserts approved transactions through the migration route, which the report and
 * shift tests then read back.
 */
package com.welvetix.pos.plugin.smartpos

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.welvetix.pos.InitResult
import com.welvetix.pos.InitializeData
import com.welvetix.pos.Zoop
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionValueException
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsResponse
import com.welvetix.pos.plugin.public_.requestBuilder.LastReceiptResponse
import com.welvetix.pos.plugin.public_.requestBuilder.ReportResponse
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPaymentResponse
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPrinterResponse
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PublicDevice
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.ReportThreshold
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request
import java.lang.ref.WeakReference
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SmartPOSPluginRequestsTest {
    private val application = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now().toString()

    /**
     * Records a request's result: the response on success, the error on failure; a field stays
     * null if its callback never ran.
     */
    private class Outcome<T> : Callback<T>() {
        var response: T? = null
        var error: Throwable? = null
        override fun onSuccess(response: T) { this.response = response }
        override fun onFail(error: Throwable) { this.error = error }
    }

    /**
     * Returns the Outcome once the enqueue has finished, so callers read response or error right
     * away.
     */
    private fun <T> send(build: (Outcome<T>) -> Request) = Outcome<T>().also { runBlocking { Zoop.enqueue(build(it)) } }

    /** The SDK initialized for the given application id, with or without credentials, and SmartPOSPlugin plugged. */
    private fun start(applicationId: String = "com.welvetix.checkout.app", credentials: Boolean = true, seller: String = "s1") {
        // Registers the application id with the package manager, so the id the context reports
        // belongs to an installed package.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = applicationId
            applicationInfo = ApplicationInfo().apply { packageName = applicationId }
        })
        // Reports applicationId as its package name and returns itself as the application context,
        // so code that asks either gets this id rather than the test application's.
        val context = object : ContextWrapper(application) {
            override fun getPackageName() = applicationId
            override fun getApplicationContext(): Context = this
        }
        // Without credentials, only routes open to everyone answer, as the first test shows.
        Zoop.initialize(context) { data: InitializeData ->
            if (credentials) data.credentials { marketplace = "m1"; this.seller = seller; accessKey = "k1" }
        }
        Zoop.plug(SmartPOSPlugin(Zoop.constructorParameters()))
    }

    private fun migrate(vararg hours: String, date: String = today) = send<Boolean> {
        // One approved row per hour given, with amounts 1000, 2000 and so on by position: hours
        // "00:01" and "00:02" give 1000 and 2000, totalling the 3000 the report tests expect.
        SmartPOSPlugin.createDatabaseMigrationRequestBuilder().listTransactionEntity(hours.mapIndexed { i, hour ->
            TransactionEntity(null, 1000 * (i + 1), 0, 1, "CNPJ", "VISA", "1", "4111", "A1", "Rua 1", "123", "N$i", "Loja",
                date, hour, null, null, null, "approved", null, null, null, null, "t$i", null, null, null, null, null, null)
        }).callback(it).build()
    }

    /**
     * Shuts the SDK down after each test so the next start initializes it again.
     */
    @After
    fun shutdown() = Zoop.shutdown()

    /**
     * Without credentials a report request fails with "request forbidden...", while the public
     * device request still returns a live device.
     */
    @Test
    fun sessionRoutesAreRefusedWithoutCredentialsWhilePublicRoutesAnswer() {
        start(credentials = false)

        val report = send<ReportResponse> {
            SmartPOSPlugin.createReportsRequestBuilder().receiptType(ReceiptType.DETAILED_REPORT)
                .reportFilter(ReportFilter(ReportThreshold.TODAY)).callback(it).build()
        }
        val device = send<WeakReference<PublicDevice>> { SmartPOSPlugin.createPublicDeviceRequestBuilder().callback(it).build() }

        assertTrue(report.error!!.message!!.startsWith("request forbidden"))
        assertNotNull(device.response!!.get())
    }

    /**
     * With the device model set, a print succeeds; once the printer status property reports "2",
     * the print fails with the status text.
     */
    @Test
    fun printerPrintsWhenReadyAndFailsWithTheStatusWhenNot() {
        ShadowBuild.setModel("A910")
        start()
        val print = {
            send<SmartPOSPrinterResponse> {
                SmartPOSPlugin.createPrintRequestBuilder().printData(Printer.PrintData()).receiptType(ReceiptType.CUSTOMER)
                    .callback(it).build()
            }
        }

        assertEquals("Success", print().response!!.message)
        System.setProperty("pax.printer.status", "2")
        try {
            assertEquals("Impressora sem papel", print().error!!.message)
        } finally {
            // Cleared in finally, so a failed assertion cannot leave the printer status set for
            // later tests.
            System.clearProperty("pax.printer.status")
        }
    }

    /**
     * Migration under another application id is refused. After a restart under the default id, two
     * rows of 1000 and 2000 are inserted and the detailed report counts 3000 approved.
     */
    @Test
    fun dbMigrationIsRefusedToOtherAppsAndItsRowsReachTheReports() {
        start(applicationId = "br.net.norlavik.multiapp")
        assertEquals("This application cannot insert transactionData to db", migrate("00:01").error!!.message)
        Zoop.shutdown()
        start()

        assertEquals(true, migrate("00:01", "00:02").response)
        val report = send<ReportResponse> {
            SmartPOSPlugin.createReportsRequestBuilder().receiptType(ReceiptType.DETAILED_REPORT)
                .reportFilter(ReportFilter(ReportThreshold.TODAY)).callback(it).build()
        }
        assertEquals(3000, report.response!!.reportData.detailedReportData!!.totalApproved)
    }

    @Test
    fun closeShiftStoresTheCurrentShiftUnderANewIdAndAnUnknownIdHasNoShift() {
        start()
        // Yesterday's rows: the current shift runs from the first transaction up to this minute, at any hour.
        migrate("00:01", "00:02", date = LocalDate.now().minusDays(1).toString())
        val shiftReport = { id: Int? ->
            send<ReportResponse> {
                SmartPOSPlugin.createReportsRequestBuilder().receiptType(ReceiptType.SHIFT_REPORT).shiftId(id).callback(it).build()
            }
        }
        // The current shift, asked for with no id, holds the two rows from yesterday.
        val current = shiftReport(null).response!!.reportData.closedShiftsReportData!!

        send<Boolean> { SmartPOSPlugin.createCloseShiftRequestBuilder().closedShiftsReportData(current).callback(it).build() }
        val shifts = send<ClosedShiftsResponse> { SmartPOSPlugin.createClosedShiftsRequestBuilder().callback(it).build() }

        // The closed shift gets index 0, the first one stored.
        assertEquals(listOf(0), shifts.response!!.shiftsList.map { it.index })
        assertEquals(3000, shiftReport(0).response!!.reportData.closedShiftsReportData!!.summary.totalApproved)
        // An id no shift was stored under gives an error, not an empty report.
        assertEquals("No shift found", shiftReport(7).error!!.message)
    }

    /**
     * With the maximum set to 5000, an amount of 5001 is refused.
     */
    @Test
    fun aChargeAboveTheMaximumTransactionValueIsRefused() {
        start()
        Zoop.setMaxTransactionValue(5000)

        val charge = runCatching {
            send<SmartPOSPaymentResponse> { SmartPOSPlugin.createPaymentRequestBuilder().amount(5001).callback(it).build() }
        }

        // The refusal may be thrown while the request is built or enqueued, or reported to the
        // callback; either way it must be the invalid transaction value exception.
        val error = charge.exceptionOrNull() ?: charge.getOrThrow().error
        assertTrue(error is ZoopPaymentInvalidTransactionValueException)
    }

    /**
     * A first initialize with an empty seller fails, and a second with seller "s1" succeeds with
     * no shutdown in between.
     */
    @Test
    fun aFailedInitializeLeavesNothingBehindSoTheNextOneRuns() {
        val init = { seller: String -> Zoop.initialize(application) { it.credentials { marketplace = "m1"; this.seller = seller; accessKey = "k1" } } }

        assertEquals(InitResult.FAIL, init(""))
        assertEquals(InitResult.SUCCESS, init("s1"))
    }

    /**
     * The metadata string is 611 characters, 9 before the x's, 600 x's and 2 after, over the 512
     * the error names. The other callbacks get their own Outcomes, which the test does not read.
     */
    @Test
    fun aChargeWhoseMetadataIsTooLongFails() {
        start()
        val charge = send<SmartPOSPaymentResponse> {
            SmartPOSPlugin.createPaymentRequestBuilder().amount(100).metadata("{\"note\":\"${"x".repeat(600)}\"}")
                .messageCallback(Outcome()).pinCallback(Outcome()).menuSelectionCallback(Outcome()).userInputCallback(Outcome())
                .callback(it).build()
        }

        assertEquals("Metadata length can´t be longer than 512 characters", charge.error?.message)
    }

    /**
     * A row stored while seller s1 was set is not the last receipt for seller s2 on the same
     * device.
     */
    @Test
    fun anotherSellerOnTheDeviceDoesNotGetTheFormerSellersTransactions() {
        start()
        migrate("00:01")
        Zoop.shutdown()
        start(seller = "s2")

        val receipt = send<LastReceiptResponse> { SmartPOSPlugin.createLastReceiptRequestBuilder().callback(it).build() }
        assertEquals("No transaction found", receipt.error?.message)
    }

    /**
     * The device handed back under a weak reference must still be there after three collection
     * passes.
     */
    @Test
    fun thePublicDeviceOutlivesAGarbageCollection() {
        start()
        val device = send<WeakReference<PublicDevice>> { SmartPOSPlugin.createPublicDeviceRequestBuilder().callback(it).build() }
        repeat(3) { System.gc(); Thread.sleep(50) }

        assertNotNull(device.response!!.get())
    }

    /**
     * Two keypad activities are started; destroying the first afterwards must leave current
     * pointing at the second.
     */
    @Test
    fun theKeypadOfARelaunchStaysReachableWhenTheFormerOneIsDestroyedAfterward() {
        val former = Robolectric.buildActivity(PasswordKeyboardActivity::class.java).setup()
        val relaunched = Robolectric.buildActivity(PasswordKeyboardActivity::class.java).setup()
        former.pause().stop().destroy()

        assertSame(relaunched.get(), PasswordKeyboardActivity.current)
    }
}
