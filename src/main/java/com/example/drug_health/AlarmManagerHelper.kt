/*
 * Schedules, cancels and backs up medication reminder alarms through AlarmManager. scheduleAlarm
 * registers three broadcasts to ReminderReceiver for each reminder and index: a main alarm at the
 * given time, a backup 30 seconds later and a check alarm 35 seconds later. Each alarm is keyed by
 * a request code built with encodeRequestCode. cancelAlarm rebuilds the same keys to find and
 * cancel those PendingIntents. checkAndSetSystemAlarm asks the database whether the reminder was
 * triggered; if it was not, and the reminder is at most five minutes late, it passes a
 * minute-rounded time to addToSystemAlarms, which asks the device clock app to set an alarm.
 */
package com.example.drug_health

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.AlarmClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 闹钟管理助手类，负责设置、取消和检查闹钟状态
 */
class AlarmManagerHelper(private val context: Context) {

    // 惰性初始化AlarmManager服务
    private val alarmManager: AlarmManager by lazy {
        // Resolved on first use. The cast throws if the system returns no alarm service. On
        // Android 12 and up, the init block below already resolves it through
        // checkExactAlarmPermission.
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    
    /**
     * This block must stay below the alarmManager declaration. Kotlin runs property initializers
     * and init blocks in source order, so a lazy delegate declared later would still be null here.
     * The result is only logged.
     */
    init {
        // 记录精确闹钟权限状态
        val hasPermission = checkExactAlarmPermission()
        Log.i(TAG, "精确闹钟权限状态: $hasPermission")
    }

    /**
     * 向系统闹钟添加提醒，作为额外的后备机制
     */
    private fun addToSystemAlarms(reminderId: Int, timeInMillis: Long) {
        // Failures are logged and swallowed, and the method returns nothing, so callers get no
        // signal whether the clock app received the alarm.
        try {
            Log.i(TAG, "开始添加系统闹钟: reminderId=$reminderId, triggerTime=${formatDateTime(timeInMillis)}")
            
            // 检查是否有设置闹钟权限
            val hasSetAlarmPermission = context.packageManager.checkPermission(
                "com.android.alarm.permission.SET_ALARM",
                context.packageName
            ) == PackageManager.PERMISSION_GRANTED
            
            // Returns silently when the permission is not granted to this package; nothing is
            // logged and no alarm is set.
            if (!hasSetAlarmPermission) {
                return
            }
            
            // 创建闹钟时间
            val calendar = Calendar.getInstance().apply {
                // The Calendar uses the default time zone, so the hour and minute read below are
                // local wall-clock values.
                this.timeInMillis = timeInMillis
            }
            
            // 设置系统闹钟的Intent
            val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                putExtra(AlarmClock.EXTRA_MESSAGE, "药健康提醒")
                // Only hour and minute are passed on and the date in timeInMillis is dropped, so
                // the clock app gets a time of day, e.g. 08:01, whether the millis fall today or
                // tomorrow.
                putExtra(AlarmClock.EXTRA_HOUR, calendar.get(Calendar.HOUR_OF_DAY))
                putExtra(AlarmClock.EXTRA_MINUTES, calendar.get(Calendar.MINUTE))
                putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                putExtra(AlarmClock.EXTRA_VIBRATE, true)
                // Needed because context need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            Log.i(TAG, "创建系统闹钟Intent: hour=${calendar.get(Calendar.HOUR_OF_DAY)}, minute=${calendar.get(Calendar.MINUTE)}")
            
            // 检查是否有应用可以处理闹钟设置Intent
            val resolveInfo = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // With no matching activity, the intent is not sent and nothing is logged.
            if (resolveInfo.isNotEmpty()) {
                context.startActivity(intent)
                Log.i(TAG, "添加到系统闹钟成功: reminderId=$reminderId, time=${calendar.time}")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "没有权限设置系统闹钟: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(TAG, "添加到系统闹钟失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 格式化时间戳为可读字符串，用于日志
     */
    private fun formatDateTime(timeMillis: Long): String {
        // A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe. On
        // any failure, the raw milliseconds are returned as text instead.
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            dateFormat.format(Date(timeMillis))
        } catch (e: Exception) {
            timeMillis.toString()
        }
    }

    /**
     * 取消指定提醒的所有闹钟
     */
    fun cancelAlarm(reminderId: Int) {
        // Rebuilds, for each index, the three PendingIntents that scheduleAlarm created and
        // cancels any that still exist. Errors are logged and not rethrown, unlike in
        // scheduleAlarm.
        try {
            Log.i(TAG, "取消提醒: reminderId=$reminderId")
            
            // Indices 0 to 2 are always examined. A later index is reached only while the index
            // before it still had at least one alarm, because the break below is only evaluated
            // from index 2 on.
            for (index in 0 until 5) { // 最多尝试取消5个可能的闹钟
                // Must equal the code scheduleAlarm used for the same reminder and index, e.g.
                // reminderId 3 and index 1 give (3 shl 16) or 1 = 196609.
                val requestCode = encodeRequestCode(reminderId, index)
                
                // 取消主要闹钟
                val intent = Intent(context, ReminderReceiver::class.java).apply {
                    // PendingIntent lookup compares request code, action and target component but
                    // not extras. These extras therefore need not equal the scheduled ones, but
                    // the action and receiver class must.
                    action = ACTION_REMINDER_ALARM
                    putExtra("reminderId", reminderId)
                    putExtra("isMain", true)
                    putExtra("index", index)
                }
                
                // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new
                // PendingIntent when none matches, which is how a missing alarm is detected.
                val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getBroadcast(
                        context, 
                        requestCode,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                }
                
                // 取消备份闹钟
                val backupIntent = Intent(context, ReminderReceiver::class.java).apply {
                    action = ACTION_REMINDER_ALARM
                    putExtra("reminderId", reminderId)
                    putExtra("isMain", false)
                    putExtra("isBackup", true)
                    putExtra("index", index)
                }
                
                // The backup code is the main code plus BACKUP_ALARM_OFFSET, e.g. 196609 + 100000
                // = 296609.
                val backupPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getBroadcast(
                        context,
                        BACKUP_ALARM_OFFSET + requestCode,
                        backupIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        BACKUP_ALARM_OFFSET + requestCode,
                        backupIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                }
                
                // 取消检查闹钟
                val checkIntent = Intent(context, ReminderReceiver::class.java).apply {
                    action = ACTION_CHECK_ALARM
                    putExtra("reminderId", reminderId)
                }
                
                // The check code is the main code plus 200000, e.g. 396609 for reminderId 3 and
                // index 1. The check intent carries no index extra, so only the request code tells
                // indices apart.
                val checkPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getBroadcast(
                        context,
                        requestCode + 200000,
                        checkIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        requestCode + 200000,
                        checkIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                }
                
                // 如果主要闹钟存在，取消它
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    // Cancelling the PendingIntent itself, not just the alarm, makes later
                    // FLAG_NO_CREATE lookups for this key return null.
                    pendingIntent.cancel()
                    Log.i(TAG, "主要闹钟取消成功: reminderId=$reminderId, index=$index")
                }
                
                // 如果备份闹钟存在，取消它
                if (backupPendingIntent != null) {
                    alarmManager.cancel(backupPendingIntent)
                    backupPendingIntent.cancel()
                    Log.i(TAG, "备份闹钟取消成功: reminderId=$reminderId, index=$index")
                }
                
                // 如果检查闹钟存在，取消它
                if (checkPendingIntent != null) {
                    alarmManager.cancel(checkPendingIntent)
                    checkPendingIntent.cancel()
                    Log.i(TAG, "检查闹钟取消成功: reminderId=$reminderId, index=$index")
                }
                
                // 如果所有闹钟都找不到，可以提前退出循环
                if (index >= 2 && pendingIntent == null && backupPendingIntent == null && checkPendingIntent == null) {
                    break
                }
            }
            
        } catch (e: Exception) {
            // An exception ends the loop early, so alarms at later indices stay registered.
            Log.e(TAG, "取消闹钟失败: ${e.message}")
        }
    }

    /**
     * 检查提醒通知是否已触发，如果未触发则添加到系统闹钟作为后备
     */
    fun checkAndSetSystemAlarm(reminderId: Int, originalTime: Long) {
        // Returns early when the database reports the reminder as triggered, or when the reminder
        // time is more than five minutes past. Otherwise it falls back to the clock app.
        try {
            Log.i(TAG, "检查提醒触发状态: reminderId=$reminderId, originalTime=${formatDateTime(originalTime)}")
            
            // 检查数据库记录，查看该提醒是否已经成功触发Activity
            val dbHelper = DatabaseHelper.getInstance(context)
            // Any exception from the database lookup is caught below and only logged, so in that
            // case no fallback alarm is set.
            val isTriggered = dbHelper.checkReminderTriggered(reminderId, originalTime)
            
            Log.i(TAG, "提醒触发状态检查结果: $isTriggered")
            
            if (isTriggered) {
                Log.i(TAG, "提醒已成功显示，无需添加系统闹钟: reminderId=$reminderId")
                return
            }
            
            // 检查时间是否已经过了太久（超过5分钟），如果是，不再处理
            val currentTime = System.currentTimeMillis()
            // 5 * 60 * 1000 = 300000 ms. A reminder due at 08:00:00 and checked at 08:06:00 is
            // 360000 ms late and is dropped. A time still in the future gives a negative
            // difference and passes.
            if (currentTime - originalTime > 5 * 60 * 1000) {
                Log.i(TAG, "提醒已过期超过5分钟，不再处理: reminderId=$reminderId")
                return
            }
            
            Log.i(TAG, "检测到主要和备份闹钟均未能成功显示Activity，添加系统闹钟作为保障: reminderId=$reminderId")
            
            // 计算整点时间（精确到分钟，秒和毫秒设为0）
            val calendar = Calendar.getInstance().apply {
                // Worked example: originalTime 08:00:12.500 is truncated to 08:00:00. That time is
                // already past when the check alarm fires at about 08:00:35, so it becomes
                // 08:01:00. A call made more than a minute late moves on minute by minute until
                // the time is no longer past. Only the hour and minute reach the clock app.
                timeInMillis = originalTime
                // 设置秒和毫秒为0，精确到分钟
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                
                // 如果该时间已过去，则向后推移到下一分钟
                while (timeInMillis < System.currentTimeMillis()) {
                    add(Calendar.MINUTE, 1)
                }
            }
            
            // Always falls on a whole minute and is not before the moment the loop ended, though
            // some milliseconds pass before the clock app is called.
            val nextMinuteTime = calendar.timeInMillis
            Log.i(TAG, "计算下一个整点时间: ${formatDateTime(nextMinuteTime)}, 距离现在: ${(nextMinuteTime - System.currentTimeMillis()) / 1000}秒")
            
            // 添加到系统闹钟
            addToSystemAlarms(reminderId, nextMinuteTime)
            
            // addToSystemAlarms returns nothing and handles its own failures, so this line is
            // logged even when its permission check or activity query stopped it.
            Log.i(TAG, "系统闹钟设置成功: reminderId=$reminderId, time=${formatDateTime(nextMinuteTime)}")
            
        } catch (e: Exception) {
            Log.e(TAG, "检查提醒状态失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 检查精确闹钟权限
     */
    fun checkExactAlarmPermission(): Boolean {
        // 在Android 12及以上，需要申请精确闹钟权限
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android 12 the method returns true, so on those versions scheduleAlarm always
            // takes the setAlarmClock path for the main alarm.
            alarmManager.canScheduleExactAlarms()
        } else {
            // 低版本Android默认有权限
            true
        }
    }

    /**
     * 安排闹钟，设置主要闹钟、备份闹钟和检查闹钟
     */
    fun scheduleAlarm(reminderId: Int, timeInMillis: Long, index: Int = 0) {
        // Builds all three PendingIntents first, then registers the main, backup and check alarms
        // in that order, and finally logs whether each PendingIntent can be found.
        try {
            Log.i(TAG, "准备调度提醒: reminderId=$reminderId, index=$index, time=${formatDateTime(timeInMillis)}")
            Log.i(TAG, "当前系统时间: ${formatDateTime(System.currentTimeMillis())}, 距离触发时间: ${(timeInMillis - System.currentTimeMillis()) / 1000}秒")
            
            // 生成请求码
            val requestCode = encodeRequestCode(reminderId, index)
            Log.i(TAG, "生成请求码: $requestCode")
            
            // 创建主要闹钟Intent
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_REMINDER_ALARM
                putExtra("reminderId", reminderId)
                putExtra("isMain", true)
                putExtra("isBackup", false)
                putExtra("index", index)
                // FLAG_UPDATE_CURRENT below replaces the extras of an existing PendingIntent with
                // the same key, so rescheduling the same reminder and index carries the new
                // scheduledTime.
                putExtra("scheduledTime", timeInMillis)
                
                // 添加FLAG_INCLUDE_STOPPED_PACKAGES标志，确保广播可以被发送到已停止的应用
                addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            }
            
            Log.i(TAG, "创建主要闹钟Intent: action=${intent.action}, extras=${intent.extras}")
            
            // FLAG_IMMUTABLE is set on both branches. Apps targeting Android 12 and up must give a
            // mutability flag on every PendingIntent.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            
            // 创建备份闹钟Intent
            val backupIntent = Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_REMINDER_ALARM
                putExtra("reminderId", reminderId)
                putExtra("isMain", false)
                putExtra("isBackup", true)
                putExtra("index", index)
                putExtra("scheduledTime", timeInMillis)
                
                // 添加FLAG_INCLUDE_STOPPED_PACKAGES标志
                addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            }
            
            Log.i(TAG, "创建备份闹钟Intent: action=${backupIntent.action}, extras=${backupIntent.extras}")
            
            val backupPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(
                    context,
                    BACKUP_ALARM_OFFSET + requestCode,
                    backupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    BACKUP_ALARM_OFFSET + requestCode,
                    backupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            
            // 创建检查性闹钟Intent - 晚于备份闹钟发送，用于确认提醒是否成功显示
            val checkIntent = Intent(context, ReminderReceiver::class.java).apply {
                // Its extra is the main alarm time, not checkTime, so whoever handles it knows
                // when the reminder was due rather than when the check fired.
                action = ACTION_CHECK_ALARM
                putExtra("reminderId", reminderId)
                putExtra("originalTime", timeInMillis)
                // 添加FLAG_INCLUDE_STOPPED_PACKAGES标志
                addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            }
            
            Log.i(TAG, "创建检查闹钟Intent: action=${checkIntent.action}, extras=${checkIntent.extras}")
            
            val checkPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(
                    context,
                    requestCode + 200000,
                    checkIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    requestCode + 200000,
                    checkIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            
            // 设置主要闹钟
            val canScheduleExact = checkExactAlarmPermission()
            // Because the permission check is always true below Android 12, the inexact branch
            // that follows runs only on Android 12 and up without the permission.
            if (canScheduleExact) {
                // The show intent opens the clock app's alarm list when the user taps the system
                // alarm indicator. It is keyed by reminderId, so all indices of one reminder share
                // it.
                val alarmClockInfo = AlarmManager.AlarmClockInfo(
                    timeInMillis,
                    PendingIntent.getActivity(
                        context,
                        reminderId, // 使用reminderId而不是requestCode作为ShowIntent
                        Intent(AlarmClock.ACTION_SHOW_ALARMS),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                // setAlarmClock sets an exact alarm that the system treats as user-visible and
                // that fires even in Doze.
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                Log.i(TAG, "使用 setAlarmClock 设置主要闹钟: ${formatDateTime(timeInMillis)}")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the exact alarm permission (Android 12+) an exact call throws
                // SecurityException, so the alarm is set inexactly.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    pendingIntent
                )
                Log.i(TAG, "使用 setAndAllowWhileIdle 设置主要闹钟: ${formatDateTime(timeInMillis)}")
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    pendingIntent
                )
                Log.i(TAG, "使用 setExact 设置主要闹钟: ${formatDateTime(timeInMillis)}")
            }
            
            // 设置备份闹钟 - 使用不同的时间戳和请求码
            val backupTime = timeInMillis + 30000 // 30秒后的备份
            // The backup fires 30000 ms after the main time. Without the exact permission it is
            // set inexactly; with the permission, setExactAndAllowWhileIdle is used from Android 6
            // and setExact below that.
            if (!canScheduleExact) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, backupTime, backupPendingIntent)
                Log.i(TAG, "使用 setAndAllowWhileIdle 设置备份闹钟: ${formatDateTime(backupTime)}")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, backupTime, backupPendingIntent)
                Log.i(TAG, "使用 setExactAndAllowWhileIdle 设置备份闹钟: ${formatDateTime(backupTime)}")
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, backupTime, backupPendingIntent)
                Log.i(TAG, "使用 setExact 设置备份闹钟: ${formatDateTime(backupTime)}")
            }
            
            // 设置检查性闹钟，在备份闹钟后5秒触发，用于确认提醒是否已成功显示
            val checkTime = timeInMillis + CHECK_DELAY // 35秒后检查
            // CHECK_DELAY is 35000 ms, so the check fires 5 s after the backup: main at 08:00:00,
            // backup at 08:00:30, check at 08:00:35. With inexact alarms, this order is not
            // guaranteed.
            if (!canScheduleExact) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, checkTime, checkPendingIntent)
                Log.i(TAG, "设置检查闹钟: ${formatDateTime(checkTime)}")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, checkTime, checkPendingIntent)
                Log.i(TAG, "设置检查闹钟: ${formatDateTime(checkTime)}")
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, checkTime, checkPendingIntent)
                Log.i(TAG, "设置检查闹钟: ${formatDateTime(checkTime)}")
            }
            
            // 检查PendingIntent是否成功创建
            val mainExists = PendingIntent.getBroadcast(
                context, requestCode, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_NO_CREATE
            ) != null
            
            val backupExists = PendingIntent.getBroadcast(
                context, BACKUP_ALARM_OFFSET + requestCode, backupIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_NO_CREATE
            ) != null
            
            val checkExists = PendingIntent.getBroadcast(
                context, requestCode + 200000, checkIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_NO_CREATE
            ) != null
            
            // These flags only show that the PendingIntent objects exist, which holds right after
            // they were created above. AlarmManager's own registrations are not queried.
            Log.i(TAG, "闹钟设置验证结果: 主要闹钟=$mainExists, 备份闹钟=$backupExists, 检查闹钟=$checkExists")
            
            Log.i(TAG, "闹钟设置成功: reminderId=$reminderId")
        } catch (e: Exception) {
            Log.e(TAG, "设置闹钟失败: ${e.message}")
            e.printStackTrace()
            // The channel answers Dart from this failure.
            throw e
        }
    }

    /**
     * encodeRequestCode puts reminderId in the top 16 bits and index in the low 16 bits. A
     * reminderId of 32768 or more yields a negative code, and 65536 encodes like 0. The index is
     * masked, so an index of 65536 also acts as 0.
     */
    companion object {
        private const val TAG = "AlarmManagerHelper"
        
        // 检查提醒的延迟时间（毫秒）
        private const val CHECK_DELAY = 35000L // 35秒后检查
        
        // 广播Action常量
        const val ACTION_REMINDER_ALARM = "com.example.drug_health.REMINDER_ALARM"
        /**
         * cancelAlarm rebuilds intents with these same actions. Changing an action for scheduling
         * but not for cancelling leaves those alarms impossible to cancel.
         */
        const val ACTION_CHECK_ALARM = "com.example.drug_health.CHECK_ALARM"
        
        // 备份闹钟的请求码偏移量
        const val BACKUP_ALARM_OFFSET = 100000
        
        // 请求码编码方法，用于统一管理所有请求码
        fun encodeRequestCode(reminderId: Int, index: Int): Int {
            // 使用高16位存储reminderId，低16位存储index
            return (reminderId shl 16) or (index and 0xFFFF)
        }
    }
}
