/*
 * Starts the app's activity under Robolectric and sends a call on the barcode channel right after
 * setup. The statusMessage call carries an empty JSON object, so the answer expected is the
 * handler's own parameter error; getting that answer shows the channel already has a handler once
 * setup returns.
 */
package br.net.norlavik.multiapp;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startedAppRegistersBarcodePluginOnItsChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        // The answer is read right after send, with no device run in between, so the test expects
        // the reply to come back during the send.
        activity.getFlutterEngine().getDartExecutor().send("tresp_barcode2", new MethodCall("statusMessage", "{}"),
                new MethodChannel.Result() {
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
        assertEquals(List.of("error invalid parameters"), answers);
    }
}
