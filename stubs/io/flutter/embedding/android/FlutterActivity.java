// Stand-in for Flutter's FlutterActivity (the engine is not served here): an Activity that asks
// provideFlutterEngine for its engine when it is created; it renders nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provideFlutterEngine(this);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }
}
