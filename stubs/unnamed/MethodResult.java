// Stand-in for the Flutter engine's reply to a method call.
package unnamed;

public interface MethodResult {
    void success(Object result);

    void notImplemented();
}
