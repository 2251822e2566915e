// Stand-in for Flutter's FlutterLoader (the engine is not served here): there is no native library
// or asset bundle to load, so it only records that initialization ran.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {}
}
