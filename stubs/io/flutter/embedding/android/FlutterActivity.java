// Stand-in for the Flutter engine's FlutterActivity: it creates an engine and hands it to
// configureFlutterEngine, as the real embedding does. It renders nothing and runs no Dart.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter's FlutterEngine constructor needs a Context; this stub takes none.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Plugin registration belongs to the real engine; the stand-in has none. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
