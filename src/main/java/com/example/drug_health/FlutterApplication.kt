/*
 * Starts one Flutter engine when the process starts, wires the reminder and installer method
 * channels to it before Dart runs, and tracks the resumed activity through lifecycle callbacks.
 * MainActivity reuses this engine rather than making its own.
 */
package com.example.drug_health

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.installer.AppInstallerPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * 应用入口：创建 Flutter 引擎，注册 reminder_service 与 app_installer 通道，并记录前台 Activity
 */
class FlutterApplication : Application(), Application.ActivityLifecycleCallbacks {
    private var flutterEngine: FlutterEngine? = null
    private var activeActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)

        // The engine belongs to the application, so it and its channels outlive any single
        // activity.
        val engine = FlutterEngine(this)
        val messenger = engine.dartExecutor.binaryMessenger
        ReminderMethodChannel.getInstance(this)
            .setMethodChannel(MethodChannel(messenger, ReminderMethodChannel.CHANNEL_NAME))
        val installer = AppInstallerPlugin()
        installer.setContext(this)
        MethodChannel(messenger, "app_installer").setMethodCallHandler(installer)
        flutterEngine = engine
        // Dart starts only after both channel handlers are set, so its first calls find them.
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
    }

    fun getFlutterEngine(): FlutterEngine? = flutterEngine

    fun getActiveActivity(): Activity? = activeActivity

    override fun onActivityResumed(activity: Activity) {
        activeActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Only the activity that was recorded clears the field; a pause of another activity leaves
        // it as it is.
        if (activeActivity === activity) activeActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
