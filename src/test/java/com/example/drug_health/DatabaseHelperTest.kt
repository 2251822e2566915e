/*
 * Tests the reminder queries of DatabaseHelper against rows that addReminder inserts and that db
 * edits directly, through both the static calls that take a context and the instance from
 * getInstance. Each test builds a small set of rows, calls the helper and asserts the answer, so
 * these tests fix which rows count as next, pending, repeating or triggered, and how the calls
 * behave when no family id or database file exists.
 */
package com.example.drug_health

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest : AppTestBase() {
    private val helper get() = DatabaseHelper.getInstance(app)
    /**
     * Rounded down to a whole second (12345 ms gives 12000), so every time derived from it has no
     * milliseconds part.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000

    @Test
    fun nextReminderAndRepeatingChecksReadTheRemindersTable() {
        addReminder(1, now - 3_600_000L)
        addReminder(2, now + 7_200_000L)
        addReminder(3, now + 3_600_000L)
        addReminder(4, now + 60_000L, status = 2)
        // Row 1 lies in the past and row 4 has status 2, so the expected next time is row 3, one
        // hour ahead, and not row 4, only one minute ahead.
        assertEquals(now + 3_600_000L, DatabaseHelper.getNextReminderTime(app))
        assertFalse(DatabaseHelper.hasRepeatingReminders(app))
        assertTrue(DatabaseHelper.shouldShowRecurringReminder(app))

        db.execSQL("DELETE FROM reminders WHERE id IN (2, 3)")
        // With rows 2 and 3 gone, only a past row and a status-2 row are left, so there is no next
        // time and the recurring check turns false as well.
        assertNull(DatabaseHelper.getNextReminderTime(app))
        assertFalse(DatabaseHelper.shouldShowRecurringReminder(app))

        db.execSQL("UPDATE reminders SET frequency = 1 WHERE id = 1")
        // Setting frequency 1 on the enabled past row makes it repeating, and that alone makes
        // shouldShowRecurringReminder true although no future row is left.
        assertTrue(DatabaseHelper.hasRepeatingReminders(app))
        assertTrue(DatabaseHelper.shouldShowRecurringReminder(app))
        db.execSQL("UPDATE reminders SET is_enabled = 0 WHERE id = 1")
        assertFalse(DatabaseHelper.hasRepeatingReminders(app))
    }

    @Test
    fun pendingRemindersAreEnabledStatusZeroRowsEarliestFirst() {
        addReminder(5, now + 7_200_000L, sound = 0)
        addReminder(6, now + 3_600_000L, vibrate = 0)
        addReminder(7, now + 60_000L, status = 1)
        // Row 7 is kept out of the pending list twice, by status 1 and by is_enabled 0.
        db.execSQL("UPDATE reminders SET is_enabled = 0 WHERE id = 7")

        val pending = helper.getPendingReminders()

        // Row 6, due in one hour, is expected ahead of row 5, due in two, and each keeps its own
        // sound and vibrate flags.
        assertEquals(listOf(
            DatabaseHelper.ReminderData(6, "Reminder 6", now + 3_600_000L, "Take pill 6", soundEnabled = true, vibrate = false),
            DatabaseHelper.ReminderData(5, "Reminder 5", now + 7_200_000L, "Take pill 5", soundEnabled = false, vibrate = true)), pending)
    }

    @Test
    fun triggersAndStatusAreRecordedAndChecked() {
        addReminder(8, now)
        assertFalse(helper.checkReminderTriggered(8, now))

        helper.recordReminderTrigger(8, "main", now, activityDisplayed = false)
        helper.recordReminderTrigger(8, "unknown", now, activityDisplayed = true)
        helper.recordReminderTrigger(8, "backup", now + 1_000L, activityDisplayed = true)
        // Of the triggers so far, none is a "backup" trigger with the activity shown at exactly
        // the asked time, so the check is still false.
        assertFalse(helper.checkReminderTriggered(8, now))
        helper.recordReminderTrigger(8, "backup", now, activityDisplayed = true)
        assertTrue(helper.checkReminderTriggered(8, now))

        assertTrue(helper.updateReminderStatus(8, 1))
        assertFalse(helper.updateReminderStatus(99, 1))
        addReminder(9, now)
        helper.updateReminderStatus(9, 2)
        // A row with status 2 counts as triggered even with no trigger recorded and at a time five
        // seconds later.
        assertTrue(helper.checkReminderTriggered(9, now + 5_000L))
    }

    @Test
    fun withoutFamilyIdOrDatabaseFileTheCallsDoAsWritten() {
        // With no family id stored, the static calls answer null or false, while the instance
        // calls below throw.
        assertNull(DatabaseHelper.getNextReminderTime(app))
        assertFalse(DatabaseHelper.hasRepeatingReminders(app))
        assertFalse(DatabaseHelper.shouldShowRecurringReminder(app))
        for (call in listOf({ helper.getPendingReminders() }, { helper.checkReminderTriggered(1, now) })) {
            try { call(); fail() } catch (e: Exception) {}
        }

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putLong("flutter.family_head_id", 3L).commit()
        assertTrue(DatabaseHelper.getDatabaseFilePath(app).endsWith("drug_health_3.db"))
        // A family id alone is not enough: with no database file created, the instance writes
        // throw too.
        try { helper.recordReminderTrigger(1, "main", now); fail() } catch (e: Exception) {}
        try { helper.updateReminderStatus(1, 1); fail() } catch (e: Exception) {}
    }
}
