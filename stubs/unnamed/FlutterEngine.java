// Stand-in for the Flutter engine: it holds the messenger between the Java and Dart sides.
package unnamed;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }
}
