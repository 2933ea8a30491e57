// Example caller of the payment SDK com.welvetix.pos (README "SDK requests in an example"): it plays the checkout app
// (application id com.welvetix.checkout.app) on the device stand-ins (stubs/java/com/pax) and the payment server
// stand-in (stubs/server), under Robolectric booted outside a test run like io.flutter.console.DartConsole. It initializes
// the SDK, plugs SmartPOSPlugin, posts each of the SDK's own public requests and prints what reaches each callback.
package examples;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.welvetix.pos.InitializeData;
import com.welvetix.pos.Zoop;
import com.welvetix.pos.collection.ReceiptType;
import com.welvetix.pos.collection.TransactionData;
import com.welvetix.pos.collection.UserInput;
import com.welvetix.pos.entity.ClosedShiftsEntity;
import com.welvetix.pos.entity.TransactionEntity;
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsResponse;
import com.welvetix.pos.plugin.public_.requestBuilder.LastReceiptResponse;
import com.welvetix.pos.plugin.public_.requestBuilder.ReportResponse;
import com.welvetix.pos.plugin.smartpos.SmartPOSPlugin;
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer;
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PublicDevice;
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSMenuOptions;
import com.welvetix.pos.requestfield.CardDetectionTypeRequestField.CardDetectionType;
import com.welvetix.pos.requestfield.MessageCallbackRequestField;
import com.welvetix.pos.service.log.LogService;
import com.welvetix.pos.service.report.DateParameters;
import com.welvetix.pos.service.report.ReportData;
import com.welvetix.pos.service.report.ReportFilter;
import com.welvetix.pos.service.report.ReportThreshold;
import com.welvetix.pos.service.report.TimeParameters;
import com.welvetix.pos.type.Callback;
import com.welvetix.pos.type.LogLevel;
import com.welvetix.pos.type.Request;
import com.welvetix.pos.type.TestParameters;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import paymentserver.PaymentServerProcess;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /** The only application the SDK lets migrate its database (DatabaseMigrationController). */
    private static final String CALLER = "com.welvetix.checkout.app";
    private static final String TODAY = LocalDate.now().toString();

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(SdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PaymentServerProcess.ensureStarted();
        // The device: a PAX A910 with a serial number, its printer ready and no card in the reader.
        ShadowBuild.setModel("A910");
        System.setProperty("pax.sn", "EX1000000001");
        Application application = RuntimeEnvironment.getApplication();
        Context checkout = caller(application, CALLER);
        Zoop zoop = Zoop.INSTANCE;

        System.out.println("## without credentials");
        zoop.initialize(checkout, null);
        zoop.plug(new SmartPOSPlugin(zoop.constructorParameters()));
        post(SmartPOSPlugin.createReportsRequestBuilder().receiptType(ReceiptType.DETAILED_REPORT)
                .reportFilter(filter(ReportThreshold.TODAY)), "reports");
        post(SmartPOSPlugin.createPublicDeviceRequestBuilder(), "publicDevice");
        zoop.shutdown();

        System.out.println("## with credentials");
        System.out.println("initialize: " + zoop.initialize(checkout, SdkExample::credentials));
        zoop.plug(new SmartPOSPlugin(zoop.constructorParameters()));
        System.out.println("hasPlugin SmartPOSPlugin: " + zoop.hasPlugin(kotlin.jvm.JvmClassMappingKt.getKotlinClass(SmartPOSPlugin.class))
                + ", findPlugin: " + zoop.findPlugin(kotlin.jvm.JvmClassMappingKt.getKotlinClass(SmartPOSPlugin.class)).getClass().getSimpleName());
        System.out.println("global capability: " + zoop.getGlobalCapability().getAllCapabilitiesName()
                + ", queried: " + zoop.queryCapability("ZOOP_STANDARD_CAPABILITY_EMULATOR", "nosuch").getAllCapabilitiesName());

        System.out.println("## public routes");
        post(SmartPOSPlugin.createApiSettingsRequestBuilder(), "apiSettings");
        post(SmartPOSPlugin.createZoopKeyValidationRequestBuilder(), "zoopKey");
        System.setProperty("pax.icc.card", "true");
        post(SmartPOSPlugin.createCardDetectionRequestBuilder().cardDetectionType(CardDetectionType.INSERTED), "cardDetection inserted");
        System.setProperty("pax.icc.card", "false");
        post(SmartPOSPlugin.createCardDetectionRequestBuilder().cardDetectionType(CardDetectionType.REMOVED), "cardDetection removed");

        System.out.println("## reports before any payment");
        report(ReceiptType.SHIFT_REPORT, null, null);
        post(SmartPOSPlugin.createLastReceiptRequestBuilder(), "last_receipt");
        post(SmartPOSPlugin.createCheckAsyncPaymentDataRequestBuilder(), "asyncPaymentData");
        post(SmartPOSPlugin.createCardFingerprintRequestBuilder().messageCallback(new Shown<>("cardFingerprint message")), "cardFingerprint");

        System.out.println("## dbMigration");
        zoop.shutdown();
        zoop.initialize(application, SdkExample::credentials);
        zoop.plug(new SmartPOSPlugin(zoop.constructorParameters()));
        post(SmartPOSPlugin.createDatabaseMigrationRequestBuilder().listTransactionEntity(List.of()), "dbMigration from " + application.getPackageName());
        zoop.shutdown();
        zoop.initialize(checkout, SdkExample::credentials);
        zoop.plug(new SmartPOSPlugin(zoop.constructorParameters()));
        ClosedShiftsEntity earlier = new ClosedShiftsEntity();
        earlier.setValue(2500);
        earlier.setPaymentType(1);
        earlier.setInstallmentPayment(1);
        earlier.setBrand("MASTERCARD");
        earlier.setDate(TODAY);
        earlier.setHour("00:01");
        earlier.setStatus("approved");
        earlier.setShiftId(0);
        earlier.setShiftClosingFromDateAndTime(TODAY + " 00:00");
        earlier.setShiftClosingDateAndTime(TODAY + " 00:05");
        post(SmartPOSPlugin.createDatabaseMigrationRequestBuilder()
                .listTransactionEntity(List.of(
                        sale(1000, 0, "VISA", "approved", "00:10"),
                        sale(2000, 2, "MASTERCARD", "approved", "00:20"),
                        sale(1500, 1, "ELO", "canceled", "00:25")))
                .listClosedShiftsEntity(List.of(earlier)), "dbMigration");

        System.out.println("## reports");
        report(ReceiptType.DETAILED_REPORT, filter(ReportThreshold.TODAY), null);
        report(ReceiptType.CONSOLIDATED_REPORT, filter(ReportThreshold.TODAY), null);
        report(ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT, filter(ReportThreshold.TODAY), null);
        LocalDate now = LocalDate.now();
        DateParameters day = new DateParameters(now.getDayOfMonth(), now.getMonthValue(), now.getYear());
        report(ReceiptType.CONSOLIDATED_REPORT, new ReportFilter(ReportThreshold.CUSTOM, day, new TimeParameters(0, 15), day,
                new TimeParameters(0, 30)), null);
        report(ReceiptType.DETAILED_REPORT, filter(ReportThreshold.YESTERDAY), null);
        report(ReceiptType.CONSOLIDATED_REPORT, null, null);
        report(ReceiptType.ESTABLISHMENT, filter(ReportThreshold.TODAY), null);
        report(ReceiptType.SHIFT_REPORT, null, 0);
        report(ReceiptType.SHIFT_REPORT, null, 42);

        System.out.println("## shifts");
        ReportData current = report(ReceiptType.SHIFT_REPORT, null, null);
        post(SmartPOSPlugin.createCloseShiftRequestBuilder(), "closeShift");
        post(SmartPOSPlugin.createCloseShiftRequestBuilder().closedShiftsReportData(current.getClosedShiftsReportData()), "closeShift");
        Shown<Object> listed = new Shown<>("closedShifts (enqueue)");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                zoop.enqueue(build(SmartPOSPlugin.createClosedShiftsRequestBuilder(), listed), continuation));
        report(ReceiptType.SHIFT_REPORT, null, 1);

        System.out.println("## printer");
        TransactionData last = ((LastReceiptResponse) post(SmartPOSPlugin.createLastReceiptRequestBuilder(), "last_receipt")).getTransaction();
        ReportData detailed = report(ReceiptType.DETAILED_REPORT, filter(ReportThreshold.TODAY), null);
        ReportData consolidated = report(ReceiptType.CONSOLIDATED_REPORT, filter(ReportThreshold.TODAY), null);
        ReportData unsuccessful = report(ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT, filter(ReportThreshold.TODAY), null);
        ReportData shift = report(ReceiptType.SHIFT_REPORT, null, 1);
        for (ReceiptType type : List.of(ReceiptType.ESTABLISHMENT, ReceiptType.CUSTOMER, ReceiptType.REPRINT_CUSTOMER)) {
            print(new Printer.PrintData(last, null, null, null, null), type);
        }
        print(new Printer.PrintData(null, null, detailed.getDetailedReportData(), null, null), ReceiptType.DETAILED_REPORT);
        print(new Printer.PrintData(null, consolidated.getConsolidatedReportData(), null, null, null), ReceiptType.CONSOLIDATED_REPORT);
        print(new Printer.PrintData(null, null, null, null, unsuccessful.getUnsuccessfulTransactionsReportData()),
                ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT);
        print(new Printer.PrintData(null, null, null, shift.getClosedShiftsReportData(), null), ReceiptType.SHIFT_REPORT);
        System.setProperty("pax.printer.status", "2");
        print(new Printer.PrintData(last, null, null, null, null), ReceiptType.CUSTOMER);
        System.clearProperty("pax.printer.status");

        System.out.println("## card in the reader");
        post(SmartPOSPlugin.createTableLoadRequestBuilder().messageCallback(new Shown<>("tableLoad message")), "tableLoad");
        System.setProperty("pax.icc.card", "true");
        System.setProperty("ppcomp.card.pan", "5555666677778884");
        System.setProperty("ppcomp.card.expiry", "301231");
        System.setProperty("ppcomp.card.name", "MARIA EXEMPLO");
        post(SmartPOSPlugin.createCardFingerprintRequestBuilder().messageCallback(new Shown<>("cardFingerprint message")), "cardFingerprint");
        asyncPayment("asyncPayment");
        System.setProperty("pax.icc.card", "false");
        post(SmartPOSPlugin.createCheckAsyncPaymentDataRequestBuilder(), "asyncPaymentData");

        System.out.println("## settings");
        LogService.Interceptor interceptor = (level, category, message) -> {
            if (level == LogLevel.Error) System.out.println("   interceptor: " + level + " " + category + " " + message);
        };
        zoop.addLogInterceptor(interceptor);
        zoop.setSendErrorLogs(true);
        zoop.setSendMetrics(true);
        zoop.setTestParameters(new TestParameters.TestParametersData(false, true, false));
        zoop.setPasswordPromptThreshold(5000);
        zoop.setMaxTransactionValue(10000);
        System.out.println("set: send error logs, send metrics, test parameters (timeout before FPS), password prompt 5000, "
                + "maximum transaction value 10000");
        System.setProperty("pax.printer.status", "9");
        print(new Printer.PrintData(last, null, null, null, null), ReceiptType.CUSTOMER);
        System.clearProperty("pax.printer.status");
        zoop.removeLogInterceptor(interceptor);
        System.setProperty("pax.icc.card", "true");
        asyncPayment("asyncPayment timed out before FPS");
        System.setProperty("pax.icc.card", "false");
        post(SmartPOSPlugin.createPaymentRequestBuilder().amount(10001).installments(1), "pay above the maximum");

        Thread.sleep(1000);
        zoop.shutdown();
        System.out.println("after shutdown: initialized " + zoop.isInitialized() + ", plugins " + zoop.getPlugins().iterator().hasNext());
        System.out.println("initialize again: " + zoop.initialize(checkout, null));
    }

    private static Unit credentials(InitializeData data) {
        data.credentials(c -> {
            c.setMarketplace("m1");
            c.setSeller("s1");
            c.setAccessKey("k1");
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }

    private static ReportFilter filter(ReportThreshold threshold) {
        return new ReportFilter(threshold, null, new TimeParameters(0, 0), null, new TimeParameters(23, 59));
    }

    private ReportData report(ReceiptType type, ReportFilter filter, Integer shiftId) throws Exception {
        var builder = SmartPOSPlugin.createReportsRequestBuilder().receiptType(type);
        if (filter != null) builder.reportFilter(filter);
        if (shiftId != null || type == ReceiptType.SHIFT_REPORT) builder.shiftId(shiftId);
        Object response = post(builder, "reports " + type + (filter == null ? "" : " " + filter.getThreshold())
                + (shiftId == null ? "" : " shift " + shiftId));
        return response == null ? null : ((ReportResponse) response).getReportData();
    }

    /** A payment begun with the card inserted: the terminal asks its amount, which is given. */
    private void asyncPayment(String label) throws Exception {
        post(SmartPOSPlugin.createAsyncPaymentRequestBuilder().cardWasInserted(true)
                .messageCallback(new Shown<>(label + " message")).pinCallback(new Shown<>(label + " pin"))
                .menuSelectionCallback(new Shown<SmartPOSMenuOptions>(label + " menu") {
                    @Override
                    protected void onSuccess(SmartPOSMenuOptions menu) {
                        super.onSuccess(menu);
                        menu.getOptions().select(menu.getOptions().getItems().iterator().next());
                    }
                }).userInputCallback(new Shown<UserInput>(label + " input") {
                    @Override
                    protected void onSuccess(UserInput input) {
                        super.onSuccess(input);
                        input.input("2500");
                    }
                })
                .paymentTypeCallback(new Shown<>(label + " payment type")), label);
    }

    private void print(Printer.PrintData data, ReceiptType type) throws Exception {
        post(SmartPOSPlugin.createPrintRequestBuilder().printData(data).receiptType(type), "printer " + type);
    }

    /**
     * Posts the request with a callback that prints what reaches it and waits until it completes (a request still
     * running after 30 seconds is cancelled); a request that never reaches its callback is sent again through enqueue,
     * which throws a refusal to its caller.
     */
    private Object post(Object builder, String label) throws Exception {
        Shown<Object> callback = new Shown<>(label);
        Request request = build(builder, callback);
        Zoop.INSTANCE.post(request);
        if (!callback.done.await(30, TimeUnit.SECONDS)) {
            if (callback.started) {
                request.cancel();
                System.out.println("<- " + label + " still running after 30 s, cancelled");
                callback.done.await(10, TimeUnit.SECONDS);
                return callback.response;
            }
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                        Zoop.INSTANCE.enqueue(build(builder, new Shown<>(label)), continuation));
                System.out.println("<- " + label + " no answer");
            } catch (Exception e) {
                System.out.println("<- " + label + " refused: " + e);
            }
        }
        return callback.response;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Request build(Object builder, Shown<Object> callback) {
        try {
            builder.getClass().getMethod("callback", Callback.class).invoke(builder, callback);
            return (Request) builder.getClass().getMethod("build").invoke(builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A callback that prints each event that reaches it and keeps the last response. */
    static class Shown<T> extends Callback<T> {
        final String label;
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object response;
        volatile boolean started;

        Shown(String label) {
            this.label = label;
        }

        @Override
        protected void onSuccess(T response) {
            this.response = response;
            System.out.println("<- " + label + " success " + describe(response));
        }

        @Override
        protected void onStart() {
            started = true;
        }

        @Override
        protected void onFail(Throwable error) {
            System.out.println("<- " + label + " fail " + error);
        }

        @Override
        protected void onComplete() throws org.json.JSONException {
            super.onComplete();
            done.countDown();
        }
    }

    private static String describe(Object response) {
        if (response instanceof WeakReference<?> reference && reference.get() instanceof PublicDevice device) {
            return "PublicDevice serial " + device.getSerialNumber() + ", debug " + device.getDebugDevice();
        }
        if (response instanceof UserInput input) {
            return "UserInput " + input.getType();
        }
        if (response instanceof MessageCallbackRequestField.MessageData message) {
            return message.toString();
        }
        return String.valueOf(response);
    }

    private static TransactionEntity sale(int value, int paymentType, String brand, String status, String hour) {
        return new TransactionEntity(null, value, paymentType, 1, "CNPJ", brand, "1", "411111******1111", "A1B2C3",
                "Rua Exemplo 1", "12345678000199", "NSU" + value, "Loja Exemplo", TODAY, hour, "CV" + value, "ARQC", "A0000000031010",
                status, "via cliente", "via loja", "APROVADA", "CREDITO", "tx" + value, null,
                status.equals("canceled") ? TODAY : null, status.equals("canceled") ? hour : null, "r" + value, null, null);
    }

    /** The checkout app on this device: a context with its application id, installed on the package manager. */
    private static Context caller(Application application, String id) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        shadowOf(application.getPackageManager()).installPackage(info);
        return new ContextWrapper(application) {
            @Override
            public String getPackageName() {
                return id;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }
}
