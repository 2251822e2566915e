/*
 * Drives the reminder alarm code through the Dart method channel and its broadcast receivers. It
 * checks results in Robolectric's AlarmManager, in started activities and in the reminder_triggers
 * table. For each reminder index, scheduling leaves three alarms: a main alarm at the given time,
 * a backup 30 s later at request code +100000, and a check 35 s later at +200000. Alarm tests send
 * or fire the reminder broadcast, then wait on the receiver's pending result, because the receiver
 * finishes only after a check off the main thread. Check tests send the check broadcast and look
 * for a system clock alarm.
 */
package com.example.drug_health

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.provider.AlarmClock
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest : AppTestBase() {
    /**
     * Pairs each scheduled alarm's request code with its trigger time, as a set so order does not
     * matter.
     */
    private fun codesAndTimes() = alarms.map { shadowOf(it.operation!!).requestCode to it.triggerAtTime }.toSet()

    @Test
    fun scheduleSetsMainBackupAndCheckAlarmsPerTimePoint() {
        // One hour ahead, so every alarm lies in the future.
        val t = System.currentTimeMillis() + 3_600_000L
        val answer = dart.call(dart.reminderService, "scheduleMultipleAlarms", mapOf<String, Any>(
            "reminderId" to 3, "timePoints" to listOf(mapOf("timestamp" to t, "index" to 0), mapOf("timestamp" to t + 60_000L, "index" to 1))))

        assertEquals(true, answer.value)
        // encodeRequestCode gives the main alarm's code; the two companion alarms sit at fixed
        // offsets from it.
        val main0 = AlarmManagerHelper.encodeRequestCode(3, 0)
        val main1 = AlarmManagerHelper.encodeRequestCode(3, 1)
        // Six alarms in all. For each index there is the main alarm at its timestamp, the backup
        // (+100000) 30 s later and the check (+200000) 35 s later. For example, index 1 at t + 60
        // s has its backup at t + 90 s and its check at t + 95 s.
        assertEquals(setOf(
            main0 to t, main0 + 100000 to t + 30_000L, main0 + 200000 to t + 35_000L,
            main1 to t + 60_000L, main1 + 100000 to t + 90_000L, main1 + 200000 to t + 95_000L), codesAndTimes())
    }

    @Test
    fun exactAlarmsOnlyWithTheExactAlarmPermission() {
        val t = System.currentTimeMillis() + 3_600_000L
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 3, "timestamp" to t, "index" to 0))
        // Without the exact-alarm permission, every alarm is inexact but allowed while idle.
        assertTrue(alarms.all { it.windowLengthMs == ShadowAlarmManager.WINDOW_HEURISTIC && it.isAllowWhileIdle })

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 4, "timestamp" to t, "index" to 0))
        val main = AlarmManagerHelper.encodeRequestCode(4, 0)
        // With the permission granted, reminder 4's three alarms are picked out by request code
        // from among reminder 3's.
        val byCode = alarms.associateBy { shadowOf(it.operation!!).requestCode }
        // The main alarm is set as an alarm clock whose trigger time is the reminder's timestamp.
        assertEquals(t, byCode.getValue(main).alarmClockInfo!!.triggerTime)
        assertTrue(listOf(main, main + 100000, main + 200000).all { byCode.getValue(it).windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
    }

    @Test
    fun scheduleRejectsMissingArguments() {
        val ch = dart.reminderService
        // A missing reminderId or timestamp is rejected, and so are missing or empty timePoints.
        // Each case has its own error code, and no alarm is set in any of them.
        assertEquals("SCHEDULE_ERROR", dart.call(ch, "scheduleAlarm", mapOf<String, Any>("timestamp" to 1L, "index" to 0)).code)
        assertEquals("SCHEDULE_ERROR", dart.call(ch, "scheduleAlarm", mapOf<String, Any>("reminderId" to 1, "index" to 0)).code)
        assertEquals("SCHEDULE_MULTIPLE_ERROR", dart.call(ch, "scheduleMultipleAlarms", mapOf<String, Any>("reminderId" to 1)).code)
        assertEquals("SCHEDULE_MULTIPLE_ERROR", dart.call(ch, "scheduleMultipleAlarms", mapOf<String, Any>("reminderId" to 1, "timePoints" to emptyList<Any>())).code)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun cancelRemovesAllThreeAlarmsOfEachIndex() {
        val t = System.currentTimeMillis() + 3_600_000L
        for (index in 0..3) dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 4, "timestamp" to t, "index" to index))
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 5, "timestamp" to t, "index" to 0))
        // Four indices of reminder 4 plus one of reminder 5, three alarms each: 5 × 3 = 15.
        assertEquals(15, alarms.size)

        // cancelAlarm answers success with a null value. It takes only reminderId, yet must remove
        // the alarms of all four indices.
        assertNull(dart.call(dart.reminderService, "cancelAlarm", mapOf("reminderId" to 4)).value)

        val left = AlarmManagerHelper.encodeRequestCode(5, 0)
        // Only reminder 5's main, backup and check alarms remain.
        assertEquals(setOf(left, left + 100000, left + 200000), alarms.map { shadowOf(it.operation!!).requestCode }.toSet())
    }

    /**
     * Builds the reminder broadcast for this package; each test supplies its own extras.
     */
    private fun alarmIntent(extras: Intent.() -> Unit) =
        Intent(AlarmManagerHelper.ACTION_REMINDER_ALARM).setPackage(app.packageName).apply(extras)

    /** Makes the app's task show the alert in front once it is started, as the device would. */
    private fun alertComesToFront() {
        // The task first reports MainActivity on top, so the alert is not in front until it has
        // been started.
        val info = ActivityManager.RecentTaskInfo().apply { topActivity = ComponentName(app, MainActivity::class.java) }
        val task = ShadowAppTask.newInstance().also { shadowOf(it).setTaskInfo(info) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        // The monitor moves the alert to the top of the task only when ReminderAlertActivity is
        // started. Returning null lets the start go ahead unchanged.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                intent.component?.takeIf { it.className == ReminderAlertActivity::class.java.name }?.let { info.topActivity = it }
                return null
            }
        })
    }

    /** The receiver's last broadcast: it finishes once the alert check off the main thread is done. */
    private fun lastBroadcast() = Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(
        shadowOf(app).registeredReceivers.single { it.broadcastReceiver is ReminderReceiver }.broadcastReceiver).originalPendingResult).future

    private fun awaitAlarm() {
        // Blocks for up to 10 s until the receiver finishes its background check, then runs
        // whatever it posted back to the main thread.
        lastBroadcast().get(10, TimeUnit.SECONDS)
        idle()
    }

    /**
     * Returns each row as (trigger_type, activity_displayed, scheduled_time), in the order the
     * query returns them.
     */
    private fun triggers() = db.rawQuery("SELECT trigger_type, activity_displayed, scheduled_time FROM reminder_triggers", null).use {
        generateSequence { if (it.moveToNext()) Triple(it.getString(0), it.getInt(1), it.getString(2)) else null }.toList()
    }

    @Test
    fun mainAlarmTellsDartShowsAlertRecordsItAndCancelsTheBackup() {
        // Only one second ahead; the broadcast is then sent by hand rather than fired by the
        // AlarmManager.
        val t = System.currentTimeMillis() + 1_000L
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 6, "timestamp" to t, "index" to 2))
        addReminder(6, t)
        // The overlay permission lets the receiver start the alert; alertComesToFront makes it
        // appear on top once started.
        ShadowSettings.setCanDrawOverlays(true)
        alertComesToFront()

        app.sendBroadcast(alarmIntent {
            putExtra("reminderId", 6); putExtra("index", 2); putExtra("scheduledTime", t); putExtra("isMain", true)
        })
        // The first idle delivers the broadcast; awaitAlarm then waits for the receiver's
        // background check to end.
        idle()
        awaitAlarm()

        val told = dart.received.single { it.method == "onReminderTriggered" }
        // The broadcast's extras are passed on to Dart with isBackup added as false.
        assertEquals(mapOf("reminderId" to 6, "index" to 2, "scheduledTime" to t, "isMain" to true, "isBackup" to false), told.arguments)
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(ReminderAlertActivity::class.java.name, alert.component!!.className)
        assertEquals(6, alert.getIntExtra("reminderId", -1))
        assertEquals(t, alert.getLongExtra("scheduledTime", 0))
        // One main trigger, marked as displayed (1), at the scheduled time in local ISO form.
        assertEquals(listOf(Triple("main", 1, iso(t))), triggers())
        val main = AlarmManagerHelper.encodeRequestCode(6, 2)
        // Once the alert has shown, the backup alarm (+100000) is gone, while the main and check
        // alarms stay.
        assertEquals(setOf(main, main + 200000), alarms.map { shadowOf(it.operation!!).requestCode }.toSet())
    }

    @Test
    fun delayedReminderFiredByAlarmManagerShowsItsAlertAndVibrates() {
        val t = System.currentTimeMillis() + 1_000L
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 13, "timestamp" to t, "index" to 0))
        // Status 1 and sound off. Vibrate keeps its default of 1, which the final assertion relies
        // on.
        addReminder(13, t, status = 1, sound = 0)
        ShadowSettings.setCanDrawOverlays(true)
        alertComesToFront()

        val manager = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires the actual scheduled main alarm, so the receiver gets the PendingIntent's own
        // extras rather than hand-built ones.
        manager.fireAlarm(alarms.single { shadowOf(it.operation!!).requestCode == AlarmManagerHelper.encodeRequestCode(13, 0) })
        idle()
        awaitAlarm()

        // The alert screen is built from the intent that was started and reads the reminder row
        // for its title.
        val alert = Robolectric.buildActivity(ReminderAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Reminder 13", alert.findViewById<TextView>(R.id.reminder_title)!!.text.toString())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun unseenOrBackupAlarmKeepsTheBackupAndBroadcastWithoutIdDoesNothing() {
        val t = System.currentTimeMillis() + 1_000L
        dart.call(dart.reminderService, "scheduleAlarm", mapOf<String, Any>("reminderId" to 7, "timestamp" to t, "index" to 0))
        addReminder(7, t)
        ShadowSettings.setCanDrawOverlays(true)

        // With no reminderId, no trigger row is written and Dart is not told.
        app.sendBroadcast(alarmIntent { putExtra("index", 0); putExtra("isMain", true) })
        idle()
        assertTrue(triggers().isEmpty())
        assertFalse(dart.methods().contains("onReminderTriggered"))

        // This broadcast has no index, and alertComesToFront was not called, so the alert never
        // reaches the front.
        app.sendBroadcast(alarmIntent { putExtra("reminderId", 7); putExtra("scheduledTime", t); putExtra("isMain", true) })
        idle()
        // The main thread is free while the receiver still waits for the alert to show.
        assertFalse(lastBroadcast().isDone)
        awaitAlarm()
        // The backup broadcast is recorded as backup. The following broadcast carries neither flag
        // and is recorded as unknown.
        app.sendBroadcast(alarmIntent { putExtra("reminderId", 7); putExtra("scheduledTime", t); putExtra("isBackup", true) })
        idle()
        awaitAlarm()
        app.sendBroadcast(alarmIntent { putExtra("reminderId", 7); putExtra("scheduledTime", t) })
        idle()
        awaitAlarm()
        // All three rows have activity_displayed 0, because the alert never came to the front.
        assertEquals(listOf(Triple("main", 0, iso(t)), Triple("backup", 0, iso(t)), Triple("unknown", 0, iso(t))), triggers())
        // All three alarms of index 0 remain: with no alert seen, the backup is not cancelled.
        assertEquals(3, alarms.size)
    }

    /**
     * Sends the check broadcast with the reminder's original time and delivers it on the main
     * looper.
     */
    private fun checkAlarm(reminderId: Int, originalTime: Long) {
        app.sendBroadcast(Intent(AlarmManagerHelper.ACTION_CHECK_ALARM).setPackage(app.packageName)
            .putExtra("reminderId", reminderId).putExtra("originalTime", originalTime))
        idle()
    }

    private fun installClockApp() {
        // Registers a clock activity that handles ACTION_SET_ALARM with the default category,
        // which an implicit activity start needs in order to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.clock", "com.clock.SetAlarm"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.clock", "com.clock.SetAlarm"),
            IntentFilter(AlarmClock.ACTION_SET_ALARM).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun checkAlarmSetsASystemAlarmForTheNextMinuteWhenNothingShowed() {
        installClockApp()
        // 35 s back, which matches where the check alarm lands after the main one.
        val original = System.currentTimeMillis() - 35_000L
        addReminder(8, original)

        checkAlarm(8, original)

        val set = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, set.action)
        // The expected time is the original truncated to its minute, then moved forward a minute
        // at a time until it is not before now. For example, an original of 10:00:25 with now at
        // 10:01:00 gives 10:01.
        val next = Calendar.getInstance().apply {
            timeInMillis = original; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            while (timeInMillis < System.currentTimeMillis()) add(Calendar.MINUTE, 1)
        }
        assertEquals(next.get(Calendar.HOUR_OF_DAY), set.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(next.get(Calendar.MINUTE), set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
    }

    @Test
    fun checkAlarmDoesNothingWhenTriggeredOrTooLateOrNoClockApp() {
        val original = System.currentTimeMillis() - 35_000L
        addReminder(9, original, status = 1)
        addReminder(10, original)
        addReminder(11, System.currentTimeMillis() - 6 * 60_000L)
        addReminder(12, original)
        // Reminder 10 already has a displayed trigger on record.
        DatabaseHelper.getInstance(app).recordReminderTrigger(10, "backup", original, true)

        // Reminder 12 would qualify, but no clock app is installed, so nothing is started.
        checkAlarm(12, original)
        assertNull(shadowOf(app).nextStartedActivity)

        installClockApp()
        // Even with the clock app present, nothing starts for these three: a reminder with status
        // 1, one with a displayed trigger, and one six minutes late.
        checkAlarm(9, original)
        checkAlarm(10, original)
        checkAlarm(11, System.currentTimeMillis() - 6 * 60_000L)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
