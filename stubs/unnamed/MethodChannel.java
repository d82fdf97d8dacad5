// Stand-in for the Flutter engine's MethodChannel: a named route over the messenger.
package unnamed;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, MethodResult result);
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

    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.invokeDart(name, method, arguments, callback);
    }
}
