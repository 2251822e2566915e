/*
 * Holds what every app test shares. There are accessors for the running application, the first
 * Dart engine, the database, the scheduled alarms and the main looper. Helpers write reminder rows
 * with times in local ISO form. An @After step clears static state and resets DartSide's engine
 * list and default restore answer.
 */
package com.example.drug_health

import android.app.AlarmManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Runs each test on a fresh app: the process-wide singletons of the previous test are dropped. */
abstract class AppTestBase {
    val app: FlutterApplication get() = RuntimeEnvironment.getApplication() as FlutterApplication
    /**
     * The first engine created in the test. Later engines, such as one started for a boot restore,
     * are reached by index in DartSide.engines.
     */
    val dart: DartSide get() = DartSide.engines.first()

    /**
     * Lazy, so the database is opened only by tests that touch rows.
     */
    val db: SQLiteDatabase by lazy { DartSide.createDatabase(app) }
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Local date-time with no zone or offset; stored rows and the expected scheduled_time values
     * both use this form.
     */
    fun iso(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    /** Adds a reminder row as the Flutter layer stores it. */
    fun addReminder(id: Int, start: Long, frequency: Int = 0, status: Int = 0, sound: Int = 1, vibrate: Int = 1) =
        db.execSQL(
            "INSERT INTO reminders (id, title, description, start_time, frequency, status, sound_enabled, vibrate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any>(id, "Reminder $id", "Take pill $id", iso(start), frequency, status, sound, vibrate)
        )

    @After
    fun dropSingletons() {
        for ((owner, field) in listOf(
            ReminderMethodChannel::class.java to "instance",
            DatabaseHelper::class.java to "instance",
            ServiceManager::class.java to "instance",
            BootReceiver::class.java to "flutterEngine",
        )) {
            // Static fields are set to null through reflection, which needs isAccessible for
            // private fields.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        BootReceiver::class.java.getDeclaredField("retryCount").apply { isAccessible = true }.setInt(null, 0)
        BootReceiver.isBootRestoreHandled = false
        DartSide.engines.clear()
        // Restore requests on new engines answer success with true unless a test replaces this.
        DartSide.restoreAnswerOfNewEngines = { it.success(true) }
    }
}
