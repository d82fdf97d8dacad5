// Stand-in for the Flutter engine's messenger: it routes method calls by channel name between
// the Java handlers and the Dart side's listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface that carries ByteBuffers; this stub is a class that
 * passes objects directly.
 */
public final class BinaryMessenger {
    /** The Dart side, as it hears what Java invokes. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call from the Dart side to the channel's handler. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        if (dartListener != null) {
            dartListener.onInvoke(channel, method, arguments, callback);
        }
    }
}
