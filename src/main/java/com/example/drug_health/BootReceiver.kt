/*
 * Restores medication reminders after a boot, a package replacement or a time or time-zone change.
 * It starts two background services, brings up a headless Flutter engine and asks the Dart side
 * over a method channel to reschedule. Boot broadcasts first check the database for future alarms,
 * then either wait for the user to unlock through a dynamically registered receiver or run
 * handleSystemBoot on a main-thread coroutine scope. handleSystemBoot waits, starts services,
 * initializes the engine, polls until Dart reports ready, then requests a restore with a 10-second
 * timeout. Failures funnel into scheduleRetry, and the companion state is shared by every receiver
 * instance in the process.
 */
package com.example.drug_health

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        private const val INIT_DELAY = 3000L // 初始化延迟
        private const val ENGINE_WAIT_TIMEOUT = 10000L // 引擎初始化等待超时时间
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY = 5000L // 重试延迟
        /**
         * Main dispatcher keeps engine and channel work on the main thread; SupervisorJob stops
         * one failed launch from cancelling the others, and the scope lives for the process rather
         * than for a single onReceive call.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        /**
         * Process-wide and only ever incremented, so at most three retries are scheduled per
         * process no matter which path failed.
         */
        private var retryCount = 0
        /**
         * Created once by initializeFlutterEngine and then reused; a non-null value makes later
         * initializations return immediately.
         */
        var flutterEngine: FlutterEngine? = null
        /**
         * Set just before a boot restore is launched, or when there is nothing to restore; checked
         * by onReceive and the unlock receiver so the boot path is not started again. Volatile
         * because it is read from broadcast callbacks and coroutines.
         */
        @Volatile
        var isBootRestoreHandled = false
    }

    /**
     * Success records whether future alarms existed; Error carries a reason and leads
     * restoreRemindersWithTimeout to schedule a retry.
     */
    sealed class RestoreResult {
        data class Success(val hasAlarms: Boolean, val message: String) : RestoreResult()
        data class Error(val message: String) : RestoreResult()
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            Log.d(TAG, "收到广播: action=${intent.action}, extras=${intent.extras}, package=${context.packageName}")
            // These permission results are only logged; nothing below branches on them.
            val hasBootPermission = context.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED
            val hasWakeLockPermission = context.checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
            // canScheduleExactAlarms exists only from API 31, so older releases are reported as
            // allowed.
            val hasAlarmPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }

            Log.d(TAG, "权限状态: BOOT=$hasBootPermission, WAKE_LOCK=$hasWakeLockPermission, ALARM=$hasAlarmPermission")

            when (intent.action) {
                "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.MY_PACKAGE_REPLACED" -> {
                    if (!isBootRestoreHandled) {
                        handleBootCompleted(context)
                    }
                }
                "android.intent.action.TIME_SET",
                "android.intent.action.TIMEZONE_CHANGED" -> {
                    // Time changes are not guarded by isBootRestoreHandled, so every TIME_SET or
                    // TIMEZONE_CHANGED triggers a restore request.
                    scope.launch {
                        try {
                            handleTimeChange(context)
                        } catch (e: Exception) {
                            Log.e(TAG, "时间变化处理失败: ${e.message}")
                            scheduleRetry(context)
                        }
                    }
                }
                "android.intent.action.LOCKED_BOOT_COMPLETED" -> {
                    // This broadcast arrives before the first unlock, so restore is deferred until
                    // USER_PRESENT or BOOT_COMPLETED.
                    registerUnlockReceiver(context)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理启动事件失败: ${e.message}")
            // Any exception here, including from the permission checks, schedules a retry of the
            // full boot path, whatever the action was.
            scheduleRetry(context)
        }
    }

    private fun handleBootCompleted(context: Context) {
        try {
            // The Boolean result is treated as whether any future alarm needs restoring.
            val hasFutureAlarms = DatabaseHelper.shouldShowRecurringReminder(context)
            Log.d(TAG, "检查未来闹钟结果: $hasFutureAlarms")
            if (hasFutureAlarms) {
                // While locked the flag stays false, so the unlock receiver can still start the
                // restore later.
                if (isDeviceLocked(context)) {
                    registerUnlockReceiver(context)
                } else {
                    // Setting the flag before launching keeps a second boot broadcast from
                    // starting another restore while this one runs.
                    isBootRestoreHandled = true
                    scope.launch {
                        handleSystemBoot(context)
                    }
                }
            } else {
                // Nothing to restore, so the boot path is marked done without starting services or
                // the engine.
                isBootRestoreHandled = true
            }
        } catch (e: Exception) {
            // An exception mentioning SharedPreferences is taken to mean storage is not available
            // before unlock, so the code waits for unlock instead of using a timed retry.
            if (e.message?.contains("SharedPreferences") == true) {
                registerUnlockReceiver(context)
            } else {
                scheduleRetry(context)
            }
        }
    }

    private suspend fun handleTimeChange(context: Context): Int {
        return withContext(Dispatchers.Main) {
            // On a cold process the engine is created first, then a fixed one-second pause
            // precedes the call; no reply is awaited here, unlike the boot path.
            if (flutterEngine == null) {
                initializeFlutterEngine(context)
                delay(1000)
            }
            val channel = ReminderMethodChannel.getInstance(context)
            channel.invokeMethod("restoreReminders", null)
            Log.d(TAG, "时间变更处理完成")
        }
    }

    private suspend fun handleSystemBoot(context: Context) {
        withContext(Dispatchers.Main) {
            try {
                // Unavailable preferences send the flow back to waiting for unlock, which does not
                // consume a retry.
                if (!isSharedPreferencesAvailable(context)) {
                    registerUnlockReceiver(context)
                    return@withContext
                }

                // Three seconds before starting services and one more before engine startup, so at
                // least four seconds pass before the engine is created.
                delay(INIT_DELAY)

                startServices(context)
                delay(1000)
                initializeFlutterEngine(context)
                restoreRemindersWithTimeout(context)
            } catch (e: Exception) {
                scheduleRetry(context)
            }
        }
    }

    private fun isDeviceLocked(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isDeviceLocked
    }

    private fun isSharedPreferencesAvailable(context: Context): Boolean {
        return try {
            // Only used as a probe: any exception while opening this preferences file counts as
            // storage being unavailable.
            context.getSharedPreferences("test", Context.MODE_PRIVATE)
            true
        } catch (e: Exception) {
            Log.e(TAG, "SharedPreferences 不可用: ${e.message}")
            false
        }
    }

    /**
     * Registered on the application context so it outlives this receiver's onReceive. Each call
     * adds another receiver; extra ones remove themselves on their next broadcast once
     * isBootRestoreHandled is true.
     */
    private fun registerUnlockReceiver(context: Context) {
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_BOOT_COMPLETED)
            }
            val appContext = context.applicationContext
            appContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (isBootRestoreHandled) {
                        appContext.unregisterReceiver(this)
                        return
                    }
                    when (intent?.action) {
                        Intent.ACTION_USER_PRESENT -> {
                            // Unregistering before launching stops a second USER_PRESENT from
                            // running the restore again.
                            appContext.unregisterReceiver(this)
                            isBootRestoreHandled = true
                            scope.launch {
                                handleSystemBoot(appContext)
                            }
                        }
                        Intent.ACTION_BOOT_COMPLETED -> {
                            // A later BOOT_COMPLETED reruns the database and lock checks; this
                            // receiver stays registered and may register another one.
                            handleBootCompleted(appContext)
                        }
                    }
                }
            }, filter)
        } catch (e: Exception) {
            Log.e(TAG, "注册解锁广播接收器失败: ${e.message}")
        }
    }

    /**
     * Adapts the MethodChannel callback to the caller's continuation. completeOnce guards against
     * resuming twice, which would throw if the Dart side replied more than once.
     */
    private fun restoreReminders(channel: ReminderMethodChannel, continuation: CancellableContinuation<RestoreResult>) {
        var isCompleted = false
        fun completeOnce(result: RestoreResult) {
            if (!isCompleted) {
                isCompleted = true
                continuation.resume(result)
            }
        }

        channel.invokeMethod("restoreReminders", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                try {
                    // Dart must reply with a Boolean; any other value, including null, becomes an
                    // Error and therefore a retry.
                    if (result is Boolean) {
                        if (result) {
                            completeOnce(RestoreResult.Success(true, "存在未来闹钟，需要恢复"))
                        } else {
                            completeOnce(RestoreResult.Success(false, "无未来闹钟，无需恢复"))
                        }
                    } else {
                        Log.e(TAG, "无效的响应格式: $result")
                        completeOnce(RestoreResult.Error("无效的响应格式"))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理响应失败: ${e.message}")
                    completeOnce(RestoreResult.Error("处理响应失败: ${e.message}"))
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.e(TAG, "恢复提醒失败: code=$errorCode, message=$errorMessage, details=$errorDetails")
                completeOnce(RestoreResult.Error("恢复提醒失败: $errorMessage"))
            }

            override fun notImplemented() {
                completeOnce(RestoreResult.Error("恢复方法未实现"))
            }
        })
    }

    private suspend fun restoreRemindersWithTimeout(context: Context) {
        try {
            val channel = ReminderMethodChannel.getInstance(context)
            // A null inner channel means no MethodChannel has been attached yet, so the call is
            // retried later instead of being sent.
            if (channel.channel == null) {
                scheduleRetry(context)
                return
            }

            // After 10 seconds withTimeoutOrNull cancels the wait and yields null; a Dart reply
            // arriving after that resumes an already cancelled continuation and is ignored.
            val result = withTimeoutOrNull(10000) { // 10秒超时
                suspendCancellableCoroutine<RestoreResult> { continuation ->
                    var isCompleted = false
                    // The database is checked again because retries reach this point through
                    // handleSystemBoot without passing through handleBootCompleted.
                    val hasFutureAlarms = DatabaseHelper.shouldShowRecurringReminder(context)
                    Log.d(TAG, "检查未来闹钟结果: $hasFutureAlarms")
                    if (!hasFutureAlarms) {
                        if (!isCompleted) {
                            isCompleted = true
                            continuation.resume(RestoreResult.Success(false, "无未来闹钟，无需恢复"))
                        }
                    } else {
                        restoreReminders(channel, continuation)
                        continuation.invokeOnCancellation {
                            if (!isCompleted) {
                                isCompleted = true
                            }
                        }
                    }
                }
            }

            // Success is only logged; Error and a timeout (null) both schedule a retry.
            when (result) {
                is RestoreResult.Success -> {
                    if (result.hasAlarms) {
                        Log.d(TAG, "需恢复提醒：${result.message}")
                    } else {
                        Log.d(TAG, "无需恢复提醒：${result.message}")
                    }
                }
                is RestoreResult.Error -> {
                    Log.e(TAG, "恢复提醒失败：${result.message}")
                    scheduleRetry(context)
                }
                null -> {
                    scheduleRetry(context)
                }
            }
        } catch (e: Exception) {
            scheduleRetry(context)
        }
    }

    private fun scheduleRetry(context: Context) {
        // Example: the first failure raises retryCount from 0 to 1 and reruns handleSystemBoot
        // after 5000 ms; once it reaches 3, later failures schedule nothing.
        if (retryCount < MAX_RETRIES) {
            retryCount++
            Log.d(TAG, "计划第 $retryCount 次重试，延迟 ${RETRY_DELAY}ms")
            // Retries go straight to handleSystemBoot, skipping the isBootRestoreHandled flag and
            // the lock check.
            Handler(Looper.getMainLooper()).postDelayed({
                scope.launch {
                    handleSystemBoot(context)
                }
            }, RETRY_DELAY)
        }
    }

    private fun startServices(context: Context) {
        // 启动 ReminderService
        val reminderIntent = Intent(context, ReminderService::class.java)
        reminderIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        // An exception from either start call propagates to handleSystemBoot's catch and becomes a
        // retry.
        context.startService(reminderIntent)

        // 启动 DaemonService
        val daemonIntent = Intent(context, DaemonService::class.java)
        daemonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        context.startService(daemonIntent)
    }

    private suspend fun initializeFlutterEngine(context: Context) {
        withContext(Dispatchers.Main) {
            // Because of this early return, the engine setup and the Dart readiness wait run once
            // per process; later calls reuse the existing engine.
            if (flutterEngine != null) return@withContext

            // 配置 FlutterLoader
            val flutterLoader = FlutterLoader()
            // Native libraries and assets must be loaded before a FlutterEngine can be
            // constructed; ensureInitializationComplete blocks until they are.
            if (!flutterLoader.initialized()) {
                flutterLoader.startInitialization(context)
                flutterLoader.ensureInitializationComplete(context, null)
            }

            // 初始化 FlutterEngine
            flutterEngine = FlutterEngine(context)

            // The channel is bound to this engine's messenger and handed to the shared
            // ReminderMethodChannel, so restore and readiness calls reach this engine's Dart code.
            val channel = MethodChannel(
                flutterEngine!!.dartExecutor.binaryMessenger,
                ReminderMethodChannel.CHANNEL_NAME
            )
            ReminderMethodChannel.getInstance(context).setMethodChannel(channel)

            // 设置初始路由
            flutterEngine?.navigationChannel?.setInitialRoute("/")

            // 启动 Dart 端
            flutterEngine?.dartExecutor?.executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
            )

            // 等待 Dart 端插件初始化完成
            val startTime = System.currentTimeMillis()
            // Each round asks Dart whether it is ready; a false reply or an exception waits 500
            // ms. Example: with quick false replies, about 20 rounds fit in the 10000 ms limit
            // before the timeout exception.
            var isDartReady = false
            while (!isDartReady && System.currentTimeMillis() - startTime < ENGINE_WAIT_TIMEOUT) {
                try {
                    val ready = suspendCancellableCoroutine<Boolean> { continuation ->
                        ReminderMethodChannel.getInstance(context).checkDartReady { ready ->
                            continuation.resume(ready)
                        }
                    }
                    if (ready) {
                        isDartReady = true
                        Log.d(TAG, "Dart 端初始化完成")
                    } else {
                        delay(500)
                    }
                } catch (e: Exception) {
                    delay(500)
                }
            }

            // Thrown to the caller. handleSystemBoot, and the launch in onReceive for time changes,
            // turn it into scheduleRetry.
            if (!isDartReady) {
                throw Exception("Dart 端初始化超时")
            }
        }
    }
}
