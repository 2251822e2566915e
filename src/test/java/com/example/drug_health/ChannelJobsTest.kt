/*
 * Calls the reminder and installer method channels as Dart would and checks the effects on the
 * device under Robolectric. Alert tests build ReminderAlertActivity from an intent, then read its
 * text, window flags, vibrator and media players. Permission and settings tests change shadow
 * device state, then compare the answers or the intents started. The remaining tests cover the
 * wake lock, the rule that restore waits for Dart to be ready, echoing onReminderTriggered back to
 * Dart, and APK installation.
 */
package com.example.drug_health

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.widget.TextView
import app.installer.AppInstallerPlugin
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest : AppTestBase() {
    /**
     * Sends the call to the first engine's reminder channel.
     */
    private fun ask(method: String, arguments: Any? = null) = dart.call(dart.reminderService, method, arguments)

    /** Gives the device a default alarm sound with the ring volume up; the players made for it are listed. */
    private fun defaultAlarmSound(): List<MediaPlayer> {
        val players = mutableListOf<MediaPlayer>()
        // Gives the default alarm sound a length of 5 000 ms and no preparation delay, so a player
        // for it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(5_000, 0))
        // Every MediaPlayer created after this point is recorded, so a test can tell whether any
        // sound was started at all.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        return players
    }

    @Test
    fun alertScreenShowsTheReminderRingsAndVibratesAndDartClosesIt() {
        val players = defaultAlarmSound()
        val t = System.currentTimeMillis() + 60_000L
        addReminder(21, t, sound = 1, vibrate = 1)
        val intent = Intent(app, ReminderAlertActivity::class.java)
            .putExtra("reminderId", 21).putExtra("index", 0).putExtra("scheduledTime", t)
        val controller = Robolectric.buildActivity(ReminderAlertActivity::class.java, intent).setup()
        val alert = controller.get()

        assertEquals("Reminder 21", alert.findViewById<TextView>(R.id.reminder_title)!!.text.toString())
        assertEquals("Take pill 21", alert.findViewById<TextView>(R.id.reminder_description)!!.text.toString())
        // The time is shown in the device's locale as year-month-day hours:minutes.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(t)),
            alert.findViewById<TextView>(R.id.reminder_time)!!.text.toString())
        // The alert is set to show over the lock screen and to turn the screen on.
        assertTrue(shadowOf(alert).showWhenLocked && shadowOf(alert).turnScreenOn)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertTrue(players.single().isPlaying)

        // Dart closes the alert; idle runs the work posted to the main thread before the answer is
        // read.
        val closed = ask("closeReminderAlert")
        idle()
        assertEquals(true, closed.value)
        assertTrue(alert.isFinishing)
        // Vibration and sound are expected to have stopped only after the activity is destroyed.
        controller.pause().stop().destroy()
        assertFalse(vibrator.isVibrating || players.single().isPlaying)

        // With the alert finished, a second close finds no activity.
        val notFound = ask("closeReminderAlert")
        idle()
        assertEquals("ACTIVITY_NOT_FOUND", notFound.code)
    }

    @Test
    fun alertScreenStaysSilentWhenItsRowSaysSo() {
        val players = defaultAlarmSound()
        val t = System.currentTimeMillis() + 60_000L
        addReminder(22, t, sound = 0, vibrate = 0)
        Robolectric.buildActivity(ReminderAlertActivity::class.java,
            Intent(app, ReminderAlertActivity::class.java).putExtra("reminderId", 22).putExtra("scheduledTime", t)).setup()
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // When sound is off, no player is created at all.
        assertTrue(players.isEmpty())
    }

    @Test
    fun permissionChecksAnswerTheDeviceState() {
        val checks = listOf("isIgnoringBatteryOptimizations", "checkSystemAlertWindowPermission", "checkExactAlarmPermission",
            "checkLockScreenPermission", "checkBackgroundStartPermission", "checkAutoStartPermission")
        // With the default device state, every check answers false.
        assertEquals(List(checks.size) { false }, checks.map { ask(it).value })

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        // A settings activity that resolves the app-details intent for package URIs is registered.
        // Together with the four states set above, this makes all six checks answer true.
        val appDetails = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(appDetails)
        shadowOf(app.packageManager).addIntentFilterForActivity(appDetails,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
        assertEquals(List(checks.size) { true }, checks.map { ask(it).value })
    }

    @Test
    fun settingsPagesOpenForThisPackage() {
        val pkg = Uri.parse("package:${app.packageName}")
        for ((method, action) in listOf(
            "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openExactAlarmSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "openSystemAlertWindowSettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            // Each opener answers true and starts its settings page with this app's package URI.
            assertEquals(true, ask(method).value)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(pkg, started.data)
        }
    }

    @Test
    fun wakeUpScreenTurnsTheScreenOnWithAWakeLockItReleases() {
        // The answer may arrive from another thread, so the main looper is idled and polled for up
        // to 5 s. A further 100 ms pause comes before the checks.
        val answer = ask("wakeUpScreen")
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!answer.answered && System.nanoTime() < deadline) { idle(); Thread.sleep(10) }
        Thread.sleep(100)

        assertEquals(true, answer.value)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("drug_health:WakeUpScreen", shadowOf(lock).tag)
        // The lock's flags are read from the framework's private field by reflection.
        val flags = PowerManager.WakeLock::class.java.getDeclaredField("mFlags").apply { isAccessible = true }.getInt(lock)
        // The low 16 bits hold the lock level, here a bright-screen lock; the wakeup flag sits
        // above them.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags and 0xFFFF)
        assertTrue(flags and PowerManager.ACQUIRE_CAUSES_WAKEUP != 0)
        // The lock was acquired once and has been released by the time the answer is read.
        assertEquals(1, shadowOf(lock).timesHeld)
        assertFalse(lock.isHeld)
    }

    @Test
    fun restoreQueryWaitsForDartThenAnswersWhetherRemindersWait() {
        val now = System.currentTimeMillis()
        addReminder(31, now - 3_600_000L)
        // Before any readiness check, restore is refused.
        assertEquals("DART_NOT_READY", ask("restoreReminders").code)

        dart.ready = false
        // A readiness check that finds Dart not ready leaves restore refused; only a check that
        // finds Dart ready lets it through.
        ReminderMethodChannel.getInstance(app).checkDartReady {}
        assertEquals("DART_NOT_READY", ask("restoreReminders").code)
        dart.ready = true
        ReminderMethodChannel.getInstance(app).checkDartReady {}

        // Only a past, non-repeating reminder exists, so nothing is waiting.
        assertEquals(false, ask("restoreReminders").value)
        addReminder(32, now + 3_600_000L)
        // A future reminder counts as waiting.
        assertEquals(true, ask("restoreReminders").value)
        // Moving reminder 32 into the past while making it repeat (frequency 1) still counts as
        // waiting.
        db.execSQL("UPDATE reminders SET start_time = ?, frequency = 1 WHERE id = 32", arrayOf(iso(now - 60_000L)))
        assertEquals(true, ask("restoreReminders").value)
    }

    @Test
    fun onReminderTriggeredFromDartIsSentBackWithItsValues() {
        val args = mapOf<String, Any>("reminderId" to 5, "index" to 1, "triggerTime" to 1_700_000_000_000L, "isMain" to true)
        // The call answers success with null, and the same values reach Dart with isBackup added
        // as false.
        assertNull(ask("onReminderTriggered", args).value)
        assertEquals(mapOf("reminderId" to 5, "index" to 1, "triggerTime" to 1_700_000_000_000L, "isMain" to true, "isBackup" to false),
            dart.received.single { it.method == "onReminderTriggered" }.arguments)

        // A missing reminderId or a missing triggerTime is rejected.
        assertEquals("METHOD_CALL_ERROR", ask("onReminderTriggered", mapOf("triggerTime" to 1L)).code)
        assertEquals("METHOD_CALL_ERROR", ask("onReminderTriggered", mapOf("reminderId" to 5)).code)
    }

    @Test
    fun installApkStartsTheInstallerForADownloadedApk() {
        // A real file under filesDir/downloads, because a missing file is rejected.
        val apk = File(app.filesDir, "downloads/app-1.0.3.apk").apply { parentFile!!.mkdirs(); writeText("apk") }

        val answer = dart.call(dart.appInstaller, "installApk", mapOf("filePath" to apk.path))

        assertEquals("Installation started", answer.value)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content", view.data!!.scheme)
        // The APK is shared through this content provider authority, with read permission granted
        // to the installer.
        assertEquals("com.example.drug_health.flutter_downloader.provider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkRejectsBadCalls() {
        assertEquals("INVALID_PATH", dart.call(dart.appInstaller, "installApk", mapOf<String, Any>()).code)
        assertEquals("FILE_NOT_FOUND", dart.call(dart.appInstaller, "installApk", mapOf("filePath" to "/nowhere/a.apk")).code)
        assertTrue(dart.call(dart.appInstaller, "uninstallApk").notImplemented)

        // A plugin created directly and called with a missing file answers NO_CONTEXT rather than
        // FILE_NOT_FOUND, so the context check comes first.
        val answer = DartSide.Answer()
        AppInstallerPlugin().onMethodCall(MethodCall("installApk", mapOf("filePath" to "/nowhere/a.apk")), answer)
        assertEquals("NO_CONTEXT", answer.code)
    }
}
