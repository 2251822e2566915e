/*
 * Shows the smallest setup for driving the app from a test. It starts MainActivity, creates the
 * database and calls scheduleAlarm over the reminder channel as Dart would. It then prints the
 * alarms that Robolectric's AlarmManager recorded.
 */
package com.example.drug_health

import android.app.AlarmManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: the app under Robolectric, with DartSide as its Dart code. */
@RunWith(RobolectricTestRunner::class)
class AppExample : AppTestBase() {
    @Test
    fun scheduleAReminder() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        DartSide.createDatabase(app).close()

        val inOneHour = System.currentTimeMillis() + 3_600_000L
        val answer = dart.call(dart.reminderService, "scheduleAlarm",
            mapOf<String, Any>("reminderId" to 3, "timestamp" to inOneHour, "index" to 1))
        // A non-null code means an error answer; otherwise the answer's value is printed.
        println("scheduleAlarm answered: ${if (answer.code != null) "error " + answer.code else answer.value}")

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        for (alarm in alarms) {
            // The shadow PendingIntent exposes the intent action and request code each alarm would
            // deliver.
            val operation = shadowOf(alarm.operation!!)
            println("alarm at ${alarm.triggerAtTime}: ${operation.savedIntent.action}, request code ${operation.requestCode}")
        }
    }
}
