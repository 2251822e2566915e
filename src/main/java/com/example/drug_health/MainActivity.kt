/*
 * Shows the Flutter UI on the application's shared engine and tells the reminder channel each time
 * the activity resumes.
 */
package com.example.drug_health

import android.content.Context
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun provideFlutterEngine(context: Context): FlutterEngine? =
        (application as FlutterApplication).getFlutterEngine()

    override fun onResume() {
        super.onResume()
        ReminderMethodChannel.getInstance(this).onActivityResumed()
    }
}
