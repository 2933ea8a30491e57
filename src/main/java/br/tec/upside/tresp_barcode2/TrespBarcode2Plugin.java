/*
 * Flutter plugin on the "tresp_barcode2" channel that starts the scanner and relays commands and
 * results. "start" opens BarcodeActivity in a new task with the call's string argument as PARAMS,
 * registers a listener that returns each read as "BarcodeSuccess", and answers "wait" at once.
 * "pause", "destroy" and "statusMessage" go through BarcodeEvent to whichever scanner screen has
 * registered there. The activity from attachment is used only to post outgoing calls on its UI
 * thread.
 */
package br.tec.upside.tresp_barcode2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class TrespBarcode2Plugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private Activity activity;
    private MethodChannel channel;
    private Context context;

    public void onAttachedToActivity(ActivityPluginBinding binding) {
        if (binding.getActivity() != null) {
            this.activity = binding.getActivity();
        }
        // The application context is what launches the scanner, which is why the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = binding.getActivity().getApplicationContext();
    }

    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    public void onDetachedFromActivityForConfigChanges() {
    }

    public void onDetachedFromActivity() {
    }

    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "tresp_barcode2");
        this.channel.setMethodCallHandler(this);
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Arguments are read as a String, either JSON text or null, and are passed unchanged as
        // PARAMS for "start".
        String arguments = call.arguments();
        if (call.method.equals("start")) {
            Intent intent = new Intent(this.context, BarcodeActivity.class);
            // NO_HISTORY keeps the scanner out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("PARAMS", arguments);
            this.context.startActivity(intent);
            // Replaces any earlier listener, so results go only to the latest start.
            BarcodeEvent.getInstance().setListener(new BarcodeListener() {
                public void onRead(String code) {
                    TrespBarcode2Plugin.this.invokeMethodUIThread("BarcodeSuccess", code);
                }
            });
            // Codes arrive later through "BarcodeSuccess", not in this reply.
            result.success("wait");
        } else if (call.method.equals("pause")) {
            BarcodeEvent.getInstance().onPause();
            result.success(null);
        } else if (call.method.equals("destroy")) {
            BarcodeEvent.getInstance().onDestroy();
            result.success(null);
        } else if (!call.method.equals("statusMessage")) {
            result.notImplemented();
        } else {
            try {
                // For example, {"text":"Aproxime"} sets the status text and answers "ok", and {}
                // answers "invalid parameters".
                JSONObject json = new JSONObject(arguments);
                if (json.has("text")) {
                    BarcodeEvent.getInstance().setStatusMessage(json.getString("text"));
                    result.success("ok");
                    return;
                }
                result.error("invalid parameters", "parameters required not found.", null);
            } catch (JSONException e) {
                result.error("invalid json parse", e.getMessage(), null);
            }
        }
    }

    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.channel.setMethodCallHandler(null);
    }

    private void invokeMethodUIThread(final String name, final Object arguments) {
        // The outgoing channel call is posted to the UI thread of the activity saved at
        // attachment.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                TrespBarcode2Plugin.this.channel.invokeMethod(name, arguments);
            }
        });
    }
}
