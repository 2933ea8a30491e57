// Stand-in for the Flutter host's Dart side, run by the start command (stubs/start): it boots Robolectric
// (the Android host) outside a test run, launches MainActivity, then reads calls from standard input, one a
// line as `<channel> <method> [json-argument]` (or `sleep <ms>`, `set <property>=<value>` for a device setting, or a `#` comment), sends each to the plugin
// registered on that channel and prints each Result and every call a plugin sends back, running the main
// looper so that late answers arrive, until end of input and a quiet spell after it. The device around the app is a
// Device (with a camera flash): `camera <zxing-format> <text>` points its camera at such a barcode (`camera` alone at
// nothing), and `tap <view-id>` clicks that view of the front activity.
package io.flutter.console;

import android.app.Activity;
import android.view.View;

import br.net.norlavik.multiapp.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    private static final String END = "\u0000end";
    /** How long the console keeps the looper running after the input ends, since the last thing printed. */
    private static final long QUIET_MS = Long.getLong("console.quietMs", 3000);

    private volatile long lastOutput = System.currentTimeMillis();
    private Device device;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(DartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        device = new Device(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.setListener((channel, method, arguments) -> print("<- " + channel + " " + method + " " + arguments));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        boolean ended = false;
        while (!ended || System.currentTimeMillis() - lastOutput < QUIET_MS) {
            device.tick();
            String line = ended ? null : lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                if (ended) {
                    Thread.sleep(10);
                }
            } else if (line.equals(END)) {
                ended = true;
                lastOutput = System.currentTimeMillis();
            } else {
                handle(messenger, line.trim());
            }
        }
    }

    private void handle(BinaryMessenger messenger, String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 3);
        if (parts[0].equals("sleep")) {
            device.run(Long.parseLong(parts[1]));
            return;
        }
        if (parts[0].equals("set")) {
            String[] setting = parts[1].split("=", 2);
            System.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
            return;
        }
        if (parts[0].equals("camera")) {
            try {
                device.show(parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
            } catch (Exception e) {
                print("?? no such barcode: " + e);
            }
            return;
        }
        if (parts[0].equals("tap")) {
            Activity front = device.front();
            View view = front == null ? null
                    : front.findViewById(front.getResources().getIdentifier(parts[1], "id", front.getPackageName()));
            if (view == null) {
                print("?? no view " + parts[1] + " on the front activity");
            } else {
                view.performClick();
            }
            return;
        }
        if (parts.length < 2) {
            print("?? expected: <channel> <method> [json-argument]");
            return;
        }
        String label = parts[0] + " " + parts[1];
        print("-> " + line);
        messenger.send(parts[0], new MethodCall(parts[1], parts.length > 2 ? parts[2] : null), new MethodChannel.Result() {
            public void success(Object result) {
                print("== " + label + " success " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("== " + label + " error " + errorCode + ": " + errorMessage
                        + (errorDetails == null ? "" : " " + errorDetails));
            }

            public void notImplemented() {
                print("== " + label + " notImplemented");
            }
        });
    }

    private void print(String text) {
        System.out.println(text);
        System.out.flush();
        lastOutput = System.currentTimeMillis();
    }
}
