// Stand-in for the Flutter engine's messenger (host code, not served by any registry). It plays the Dart side:
// send() delivers a call from Dart to the handler registered on a channel (a channel with no handler answers
// notImplemented, as a missing plugin does; a RuntimeException of the handler answers an error, a checked exception is
// logged and answered notImplemented, as the host's dispatcher answers it with an empty reply), and each invokeMethod
// of a plugin reaches the listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface Listener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private Listener listener = (channel, method, arguments) ->
            System.out.println("<- " + channel + " " + method + " " + arguments);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void receive(String channel, String method, Object arguments) {
        listener.onInvoke(channel, method, arguments);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // As the real channel does, a handler's exception goes back to Dart as an error.
                result.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
            } catch (Exception e) {
                // A checked exception (Kotlin throws them undeclared) reaches the host's dispatcher, which logs it and
                // replies empty: Dart takes that as a missing implementation, and the app goes on.
                e.printStackTrace();
                result.notImplemented();
            }
        }
    }
}
