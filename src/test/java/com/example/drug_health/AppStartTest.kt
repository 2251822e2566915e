/*
 * Starts MainActivity and checks three things: the Dart side hears onActivityResumed, the reminder
 * channel answers a permission query, and unknown methods come back as not implemented.
 */
package com.example.drug_health

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    @Test
    fun appStartsAndAnswersDartOnReminderService() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertTrue(dart.methods().contains("onActivityResumed"))
        // Granted before the call, so the expected answer is true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, dart.call(dart.reminderService, "checkExactAlarmPermission").value)
        assertTrue(dart.call(dart.reminderService, "noSuchMethod").notImplemented)
    }
}
