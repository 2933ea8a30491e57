/*
 * Tests the barcode scanner plugin through its channel: start opens a scanner screen configured
 * from JSON, and codes the device shows are sent to Dart as BarcodeSuccess messages. launch must
 * run first; it creates the device from the flag passed and records every message the plugin sends
 * in toDart. call sends a method, lets the device run half a second and joins whatever answers
 * came, and view reads widgets from the screen in front. Closing the scanner by destroy, the
 * cancel button or the back key resets it, so a code still in view is sent again on the next
 * start.
 */
package br.tec.upside.tresp_barcode2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.net.norlavik.multiapp.MainActivity;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraManager;

import io.flutter.console.Device;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrespBarcode2PluginTest {
    /**
     * Each plugin message as "<method> <arguments>", e.g. "BarcodeSuccess 1111111111".
     */
    private final List<String> toDart = new ArrayList<>();
    private Device device;
    private BinaryMessenger messenger;

    private void launch(boolean flash) {
        device = new Device(flash);
        // A new activity per launch; its engine's Dart executor carries calls in and the plugin's
        // messages out.
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        messenger.setListener((channel, method, arguments) -> toDart.add(method + " " + arguments));
    }

    /** Sends a call on the plugin's channel, lets the device run half a second and gives the answers. */
    private String call(String method, String json) throws Exception {
        List<String> answers = new ArrayList<>();
        messenger.send("tresp_barcode2", new MethodCall(method, json), new MethodChannel.Result() {
            public void success(Object result) {
                answers.add("success " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error " + errorCode);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        // Half a second of device time after each call, so what the call starts has run before the
        // test looks at the screen.
        device.run(500);
        // Answers are joined with commas; no answer gives an empty string.
        return String.join(",", answers);
    }

    private <T extends View> T view(int id) {
        // Looks the id up on what device.front() gives, which is null once the scanner has closed.
        return device.front().findViewById(id);
    }

    @After
    public void closeScanner() throws Exception {
        // Every test ends by closing the scanner, so none stays open into the next test.
        call("destroy", null);
    }

    /**
     * The settings set the status text, the framing size (under the key spelled "heigth"), the
     * laser color and the cancel text; "#00FF00" is read as opaque green, equal to Color.GREEN.
     * Unparsable JSON still opens the scanner, with the default 1200 by 300 frame and "Cancelar".
     */
    @Test
    public void startOpensScannerWithJsonSettingsAndBadJsonKeepsDefaults() throws Exception {
        launch(true);
        assertEquals("success wait", call("start", "{\"statusMessage\":\"Aponte\",\"barcodeView\":{\"width\":800,"
                + "\"heigth\":200,\"lineColor\":\"#00FF00\"},\"buttonCancel\":{\"text\":\"Sair\"}}"));
        assertEquals("Aponte", this.<TextView>view(R.id.zxing_status_view).getText().toString());
        assertEquals(new Size(800, 200), this.<BarcodeView>view(R.id.zxing_barcode_surface).getFramingRectSize());
        // The laser color is a private field, read by reflection.
        assertEquals(Color.GREEN, (int) ReflectionHelpers.getField(view(R.id.zxing_viewfinder_view), "laserColor"));
        assertEquals("Sair", this.<Button>view(R.id.btnCancel).getText().toString());
        call("destroy", null);
        assertEquals("success wait", call("start", "{bad"));
        assertEquals(new Size(1200, 300), this.<BarcodeView>view(R.id.zxing_barcode_surface).getFramingRectSize());
        assertEquals("Cancelar", this.<Button>view(R.id.btnCancel).getText().toString());
    }

    /**
     * A QR code is shown first and nothing is sent for it; two ITF codes each reach Dart exactly
     * once, in order, though the device keeps running a second after each.
     */
    @Test
    public void scannedItfCodesReachDartOnceEachAndQrCodeDoesNot() throws Exception {
        launch(true);
        call("start", "{}");
        device.show("QR_CODE", "9999999999");
        device.run(1000);
        device.show("ITF", "1111111111");
        device.run(1000);
        device.show("ITF", "2222222222");
        device.run(1000);
        assertEquals(List.of("BarcodeSuccess 1111111111", "BarcodeSuccess 2222222222"), toDart);
    }

    /**
     * One code is shown once and stays in view, so the scanner reads it again after each close and
     * restart: destroy, then the cancel button, give three sends in all. After pause, a new code
     * adds nothing.
     */
    @Test
    public void destroyAndCancelCloseAndResetSoCodeIsSentAgainAndPauseStopsReading() throws Exception {
        launch(true);
        call("start", "{}");
        device.show("ITF", "3333333333");
        device.run(800);
        call("destroy", null);
        // destroy leaves no screen in front.
        assertNull(device.front());
        call("start", "{}");
        device.run(800);
        view(R.id.btnCancel).performClick();
        device.run(300);
        assertNull(device.front());
        call("start", "{}");
        device.run(800);
        // First start, after destroy, after cancel: three copies of the same code.
        assertEquals(Collections.nCopies(3, "BarcodeSuccess 3333333333"), toDart);
        call("pause", null);
        device.show("ITF", "4444444444");
        device.run(800);
        // Still three: the paused scanner did not send the new code.
        assertEquals(3, toDart.size());
    }

    /**
     * statusMessage with text answers "success ok" and shows it; without text it answers "invalid
     * parameters", with unparsable JSON "invalid json parse", and an unknown method is
     * notImplemented.
     */
    @Test
    public void statusMessageShowsTextOrAnswersErrorsAndUnknownMethodIsNotImplemented() throws Exception {
        launch(true);
        call("start", "{}");
        assertEquals("success ok", call("statusMessage", "{\"text\":\"Leia o boleto\"}"));
        assertEquals("Leia o boleto", this.<TextView>view(R.id.zxing_status_view).getText().toString());
        assertEquals("error invalid parameters", call("statusMessage", "{}"));
        assertEquals("error invalid json parse", call("statusMessage", "{text"));
        assertEquals("notImplemented", call("scan", "{}"));
    }

    /**
     * Without the flash feature the torch button is hidden; once the package manager reports the
     * feature, a restarted scanner shows it, and each click switches the torch and its background
     * between flash and flash_off.
     */
    @Test
    public void torchButtonShowsOnlyWithFlashAndItsBackgroundFollowsTheTorch() throws Exception {
        launch(false);
        call("start", "{}");
        assertEquals(View.GONE, view(R.id.switch_flashlight).getVisibility());
        call("destroy", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        call("start", "{}");
        Button torch = view(R.id.switch_flashlight);
        // The camera manager is reached by reflection to read the torch state directly.
        CameraManager camera = ReflectionHelpers.callInstanceMethod(
                this.<BarcodeView>view(R.id.zxing_barcode_surface).getCameraInstance(), "getCameraManager");
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        device.run(300);
        assertEquals(R.drawable.flash, shadowOf(torch.getBackground()).getCreatedFromResId());
        assertTrue(camera.isTorchOn());
        torch.performClick();
        device.run(300);
        assertEquals(R.drawable.flash_off, shadowOf(torch.getBackground()).getCreatedFromResId());
        assertFalse(camera.isTorchOn());
    }

    /**
     * Back down and up close the scanner; the code still in view is sent again after the next
     * start, two copies in all.
     */
    @Test
    public void backKeyClosesTheScannerAndResetsSoTheSameCodeIsSentAgain() throws Exception {
        launch(true);
        call("start", "{}");
        device.show("ITF", "5555555555");
        device.run(800);
        device.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        device.run(300);
        assertNull(device.front());
        call("start", "{}");
        device.run(800);
        assertEquals(Collections.nCopies(2, "BarcodeSuccess 5555555555"), toDart);
    }

    /**
     * Both answer success with a null result, shown as "success null".
     */
    @Test
    public void pauseAndDestroyAnswerDart() throws Exception {
        launch(true);
        call("start", "{}");
        assertEquals("success null", call("pause", null));
        assertEquals("success null", call("destroy", null));
    }
}
