// Stand-in for the Flutter engine's MethodChannel: a named route over the messenger.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to a method call. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.invokeDart(name, method, arguments, callback);
    }
}
