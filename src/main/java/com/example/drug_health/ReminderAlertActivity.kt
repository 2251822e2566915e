/*
 * Shows one reminder full screen, turning the screen on and appearing over the lock screen, then
 * rings and vibrates as that reminder's settings ask until the activity is destroyed.
 */
package com.example.drug_health

import android.app.Activity
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 提醒界面：在锁屏上显示提醒内容，按设置响铃和振动，由 Dart 通过 closeReminderAlert 关闭
 */
class ReminderAlertActivity : Activity() {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            // 8.0及以下由 ReminderReceiver 传入锁屏显示和点亮屏幕的窗口标志
            window.addFlags(intent.getIntExtra("windowFlags", 0))
        }
        setContentView(R.layout.activity_reminder_alert)

        // A missing reminderId gives -1; a failed lookup is caught and yields null, so the screen
        // still opens with an empty title and description.
        val reminderId = intent.getIntExtra("reminderId", -1)
        val scheduledTime = intent.getLongExtra("scheduledTime", 0L)
        val reminder = try {
            DatabaseHelper.getInstance(this).getReminder(reminderId)
        } catch (e: Exception) {
            null
        }

        findViewById<TextView>(R.id.reminder_title)?.text = reminder?.title ?: ""
        findViewById<TextView>(R.id.reminder_description)?.text = reminder?.description ?: ""
        // A missing scheduledTime formats time zero, in the device's zone and locale.
        findViewById<TextView>(R.id.reminder_time)?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(scheduledTime))

        // Only a reminder with soundEnabled true rings, using the default alarm tone.
        if (reminder?.soundEnabled == true) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            ringtone?.play()
        }
        if (reminder?.vibrate == true) {
            vibrator = getSystemService(Vibrator::class.java)
            // Timings 0, 1000, 1000 with repeat index 0 mean no delay, 1 s on and 1 s off, looping
            // until cancel.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
        }
    }

    override fun onDestroy() {
        // Stops the tone and vibration started in onCreate, since both would otherwise keep going
        // after the screen closes.
        ringtone?.stop()
        vibrator?.cancel()
        super.onDestroy()
    }
}
