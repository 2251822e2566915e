/*
 * Handles alarm broadcasts for medication reminders. On a reminder alarm it does three things: it
 * forwards the alarm's extras to Dart over a method channel when an engine exists, it launches the
 * alert screen, and it records whether that launch was observed. On a check alarm it hands the
 * reminder back to AlarmManagerHelper. Reminder work runs in two stages. First, onReceive reads
 * the extras on the broadcast thread. Then goAsync hands the slow work to a new thread, which
 * calls startAlertActivity, writes the result through DatabaseHelper, and cancels the matching
 * backup alarm only after a confirmed main-alarm launch. Each stage holds its own partial wake
 * lock with a two-minute timeout and releases it in a finally block.
 */
package com.example.drug_health

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 提醒闹钟广播接收器
 * 当闹钟触发时，启动提醒Activity并通知Flutter
 */
class ReminderReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "ReminderReceiver"

        // 时间格式化工具
        private fun formatTimestamp(timestamp: Long): String {
            return try {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                format.format(Date(timestamp))
            } catch (e: Exception) {
                timestamp.toString()
            }
        }
    }
    
    /**
     * 启动响铃和提醒Activity
     * 根据Android版本使用不同的启动策略，并检查Activity是否真的启动
     */
    private fun startAlertActivity(context: Context, intent: Intent): Boolean {
        // Declared outside the try so the finally block can release it on every exit, including
        // both return-false paths; because it is acquired with a timeout, it would also lapse on
        // its own after two minutes.
        var wakeLock: PowerManager.WakeLock? = null
        try {
            // 获取WakeLock，保持CPU运行，释放后屏幕保持点亮一段时间
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK or
                PowerManager.ON_AFTER_RELEASE,
                "drug_health:ReminderWakeLock"
            )
            wakeLock.acquire(2 * 60 * 1000L) // 2分钟超时
            
            // FLAG_ACTIVITY_NEW_TASK: 在新任务中启动
            // FLAG_ACTIVITY_SINGLE_TOP: 如果Activity已存在且在栈顶，复用而不创建新实例
            // FLAG_ACTIVITY_CLEAR_TOP: 清除栈中位于该Activity之上的Activity
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            
            // 如果启动的是ReminderAlertActivity（闹钟提醒界面），根据Android版本使用相应的方法显示在锁屏上
            val component = intent.component
            // Matching is by substring of the class name, so the lock-screen handling applies to
            // the alert intent built in onReceive and to any component whose name contains that
            // text.
            if (component != null && component.className.contains("ReminderAlertActivity")) {
                // Android 8.1+ (API 27+) 使用 setShowWhenLocked() 和 setTurnScreenOn()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // With the safe cast and safe calls, nothing is called when the given context
                    // is not an Activity.
                    val activity = context as? Activity
                    activity?.setShowWhenLocked(true)
                    activity?.setTurnScreenOn(true)
                } else {
                    // Android 8.0及以下：使用FLAG_SHOW_WHEN_LOCKED、FLAG_TURN_SCREEN_ON和FLAG_DISMISS_KEYGUARD
                    // These are window flags, not intent flags: ReminderAlertActivity adds them
                    // to its window.
                    intent.putExtra("windowFlags",
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    )
                }
            }
            
            // 启动Activity后检查其是否真的出现在栈顶
            var launchSuccess = false
            
            try {
                // 检查启动前的状态（用于诊断）
                val activityManagerForCheck = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Snapshot of this app's first task before the launch. beforeTopActivity is null
                // when the app has no task, and in that case any alert seen on top later counts as
                // a new launch.
                val beforeTasks = activityManagerForCheck.getAppTasks()
                val beforeTask = beforeTasks.firstOrNull()
                val beforeTopActivity = beforeTask?.taskInfo?.topActivity?.className
                
                // 检查是否有 SYSTEM_ALERT_WINDOW 权限（Android 6.0+）
                val canDrawOverlays = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    android.provider.Settings.canDrawOverlays(context)
                } else {
                    true // Android 6.0 以下默认允许
                }
                
                // 没有悬浮窗权限时打开授权设置页面
                if (!canDrawOverlays) {
                    // When overlay drawing is not allowed, the settings screen for this package is
                    // opened, and the alert launch below still goes ahead.
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    settingsIntent.data = Uri.parse("package:" + context.packageName)
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settingsIntent)
                }
                
                // Android 12 以下：直接启动Activity
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    val isScreenOn = !keyguardManager.isKeyguardLocked
                    context.startActivity(intent)
                } else {
                    // Android 12+：使用ActivityOptions启动Activity
                    try {
                        val options = ActivityOptions.makeBasic()
                        
                        // 使用反射调用 setPendingIntentBackgroundActivityStartMode（兼容编译）
                        val setMethod = options.javaClass.getMethod(
                            "setPendingIntentBackgroundActivityStartMode",
                            Int::class.javaPrimitiveType
                        )
                        // 使用常量值 1（MODE_BACKGROUND_ACTIVITY_START_ALLOWED）
                        setMethod.invoke(options, 1)
                        
                        // If this throws, the generic catch below starts the same intent again
                        // without options. An exception from that retry escapes to the outer catch
                        // and makes the result false.
                        context.startActivity(intent, options.toBundle())
                    } catch (noSuchMethodException: NoSuchMethodException) {
                        // 方法不存在，不使用ActivityOptions启动
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // 如果启动失败，尝试不使用ActivityOptions
                        context.startActivity(intent)
                    }
                }
                
                // 验证Activity是否真的启动了
                // 对于熄屏/锁屏状态，立即检查可能无法反映Activity是否已启动，因此多次等待并检查
                val maxChecks = 20 // 最多检查20次
                val checkInterval = 200L // 每次检查间隔200ms
                
                // This polls up to 20 × 200 ms, which is about 4 s, and blocks the calling thread
                // the whole time, so onReceive calls it off the main thread. Success needs the top
                // activity to be the alert and to differ from the top before launch. If the alert
                // was already on top, SINGLE_TOP reuses it and this loop reports false.
                for (i in 0 until maxChecks) {
                    // Sleeping before the first read gives the system at least 200 ms to bring the
                    // activity up. Example: a launch first seen on the third read returns true
                    // after about 600 ms.
                    Thread.sleep(checkInterval)
                    val afterTasks = activityManagerForCheck.getAppTasks()
                    val afterTask = afterTasks.firstOrNull()
                    val afterTopActivity = afterTask?.taskInfo?.topActivity?.className
                    
                    // 检查是否启动了ReminderAlertActivity
                    if (afterTopActivity?.contains("ReminderAlertActivity") == true) {
                        if (afterTopActivity != beforeTopActivity) {
                            launchSuccess = true
                            break
                        }
                    }
                }
                
            } catch (e: Exception) {
                // Any failure in the snapshot, overlay check, launch or polling, including an
                // interrupted sleep, is reported as not launched.
                launchSuccess = false
            }
            
            return launchSuccess
            
        } catch (e: Exception) {
            return false
        } finally {
            // 释放WakeLock
            wakeLock?.let {
                // Checking isHeld first avoids releasing a lock whose two-minute timeout has
                // already lapsed. Any release error is swallowed so it cannot replace the method's
                // return value.
                try {
                    if (it.isHeld) {
                        it.release()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        var wakeLock: PowerManager.WakeLock? = null
        
        // This try/catch swallows every exception, so a bad extra, a failed cast or a service
        // error ends the broadcast quietly, while finally still releases the wake lock.
        try {
            // 获取WakeLock，确保能执行操作
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK or
                PowerManager.ON_AFTER_RELEASE,
                "drug_health:ReminderWakeLock"
            )
            // This lock covers only the synchronous part, because finally releases it as soon as
            // onReceive returns, usually before the worker thread ends. The worker is covered by
            // the separate lock that startAlertActivity takes.
            wakeLock.acquire(2 * 60 * 1000L) // 2分钟超时
            
            val action = intent.action
            
            // Actions other than the two handled here fall through the when with no effect.
            when (action) {
                AlarmManagerHelper.ACTION_REMINDER_ALARM -> {
                    // 提醒闹钟触发
                    val reminderId = intent.getIntExtra("reminderId", -1)
                    // Missing index and scheduledTime fall back to 0, and missing flags fall back
                    // to false.
                    val index = intent.getIntExtra("index", 0)
                    val scheduledTime = intent.getLongExtra("scheduledTime", 0L)
                    val isMain = intent.getBooleanExtra("isMain", false)
                    val isBackup = intent.getBooleanExtra("isBackup", false)
                    
                    // The -1 default marks a missing reminderId. Returning here still runs
                    // finally, so the lock is released.
                    if (reminderId == -1) {
                        return
                    }
                    
                    // 通知Flutter（如果Flutter引擎存在）
                    val flutterApp = context.applicationContext as FlutterApplication
                    val flutterEngine = flutterApp.getFlutterEngine()
                    
                    // With no engine, the Dart side gets no call, but the alert launch and the
                    // trigger record below still happen.
                    if (flutterEngine != null) {
                        val channel = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            ReminderMethodChannel.CHANNEL_NAME
                        )
                        
                        // invokeMethod is given no result callback, so a Dart reply or error is
                        // not observed here and does not delay the alert.
                        channel.invokeMethod("onReminderTriggered", mapOf(
                            "reminderId" to reminderId,
                            "index" to index,
                            "scheduledTime" to scheduledTime,
                            "isMain" to isMain,
                            "isBackup" to isBackup
                        ))
                    }
                    
                    // 启动响铃和提醒Activity
                    val alertIntent = Intent(context, ReminderAlertActivity::class.java).apply {
                        // 设置基础Flags，startAlertActivity中会再补充
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        // Only reminderId, index and scheduledTime are forwarded to the alert.
                        // isMain and isBackup stay in this receiver, where they decide the record
                        // and the backup cancel.
                        putExtra("reminderId", reminderId)
                        putExtra("index", index)
                        putExtra("scheduledTime", scheduledTime)
                    }
                    
                    // The launch check polls for about 4 s, so it runs on its own thread; goAsync
                    // keeps the broadcast open until the trigger is recorded.
                    val pendingResult = goAsync()
                    // finish() sits in the finally block, so the broadcast is closed even if
                    // launching, recording or cancelling throws. Any such exception is swallowed,
                    // and nothing further is attempted.
                    Thread {
                        try {
                            // Blocks this worker for up to about 4 seconds. The boolean it returns
                            // is stored with the trigger and also gates the backup cancel.
                            val activityStarted = startAlertActivity(context, alertIntent)
                    
                            // 记录提醒触发
                            val dbHelper = DatabaseHelper.getInstance(context)
                            // isMain wins when both flags are set. Example: isMain=false with
                            // isBackup=true gives "backup", and both false gives "unknown".
                            val alarmType = if (isMain) "main" else if (isBackup) "backup" else "unknown"
                            dbHelper.recordReminderTrigger(reminderId, alarmType, scheduledTime, activityStarted)
                    
                            // 如果启动成功且是主要闹钟，取消对应的备份闹钟
                            if (isMain && activityStarted) {
                                // PendingIntent matching compares the request code plus the
                                // intent's action and component, not its extras. This intent must
                                // therefore keep the same action and receiver class as the
                                // scheduled backup, and the extras set here do not affect the
                                // match.
                                val backupIntent = Intent(context, ReminderReceiver::class.java).apply {
                                    this.action = AlarmManagerHelper.ACTION_REMINDER_ALARM
                                    putExtra("reminderId", reminderId)
                                    putExtra("isMain", false)
                                    putExtra("isBackup", true)
                                    putExtra("index", index)
                                    putExtra("scheduledTime", scheduledTime)
                                }
                        
                                // 计算相同的RequestCode（备份闹钟在主闹钟ID上偏移100000）
                                val seed = AlarmManagerHelper.encodeRequestCode(reminderId, index)
                                // rc has to equal the request code the backup was registered with.
                                // A mismatch makes the lookup below return null and leaves the
                                // backup alarm set.
                                val rc = seed + AlarmManagerHelper.BACKUP_ALARM_OFFSET
                                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                                } else {
                                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                                }
                        
                                // FLAG_NO_CREATE turns this into a lookup only: it returns the
                                // existing PendingIntent or null, and never registers a new one.
                                val backupPendingIntent = PendingIntent.getBroadcast(
                                    context,
                                    rc,
                                    backupIntent,
                                    flags
                                )
                        
                                // Null means no matching backup PendingIntent exists, so there is
                                // nothing to cancel.
                                if (backupPendingIntent != null) {
                                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                    // Cancelling both the alarm and the PendingIntent removes the
                                    // scheduled delivery and invalidates the token, so a later
                                    // FLAG_NO_CREATE lookup with the same code also returns null.
                                    alarmManager.cancel(backupPendingIntent)
                                    backupPendingIntent.cancel()
                                }
                            }
                        } catch (e: Exception) {
                        } finally {
                            pendingResult.finish()
                        }
                    }.start()
                }
                
                AlarmManagerHelper.ACTION_CHECK_ALARM -> {
                    // 检查并修复闹钟
                    val reminderId = intent.getIntExtra("reminderId", -1)
                    // This branch runs synchronously on the broadcast thread without goAsync,
                    // under the onReceive wake lock only.
                    val originalTime = intent.getLongExtra("originalTime", 0L)
                    
                    // A missing or zero originalTime skips the check entirely.
                    if (originalTime > 0) {
                        val alarmHelper = AlarmManagerHelper(context)
                        alarmHelper.checkAndSetSystemAlarm(reminderId, originalTime)
                    }
                }
                
            }
            
        } catch (e: Exception) {
        } finally {
            // 释放WakeLock
            wakeLock?.let {
                // Same guarded release as in startAlertActivity, so a lapsed or already-released
                // lock never throws out of the receiver.
                try {
                    if (it.isHeld) {
                        it.release()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
