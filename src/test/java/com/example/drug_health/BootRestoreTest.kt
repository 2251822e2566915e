/*
 * Checks how the app responds to boot, package replacement, clock changes and a locked boot. Each
 * test writes a reminder row where one is needed and sends the broadcast. It then advances the
 * main looper's clock so delayed work and retries run. Results are read from the services started,
 * the number of Dart engines and the methods the second engine received.
 */
package com.example.drug_health

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BootRestoreTest : AppTestBase() {
    /**
     * Runs main-looper tasks due within the given seconds of simulated time; this is how the
     * receiver's delays and retries elapse.
     */
    private fun waitFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Drains the started-service queue in order.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        idle()
    }

    @Test
    fun bootWithRemindersWaitingStartsServicesAndEngineAndAsksDartToRestore() {
        addReminder(41, System.currentTimeMillis() + 3_600_000L)

        broadcast(Intent.ACTION_BOOT_COMPLETED)
        waitFor(5)

        // ReminderService starts before DaemonService, and the new engine is asked about readiness
        // before it is asked to restore.
        assertEquals(listOf(ReminderService::class.java.name, DaemonService::class.java.name), startedServices())
        assertEquals(2, DartSide.engines.size)
        assertEquals(listOf("isDartReady", "restoreReminders"), DartSide.engines[1].methods())
    }

    @Test
    fun packageReplacedWithNothingWaitingDoesNotRestore() {
        // A reminder one hour in the past.
        addReminder(42, System.currentTimeMillis() - 3_600_000L)

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        waitFor(30)

        // No second engine and no services, since nothing is waiting to be restored.
        assertEquals(1, DartSide.engines.size)
        assertTrue(startedServices().isEmpty())
    }

    @Test
    fun restoreErrorIsRetriedAtMostThreeTimes() {
        addReminder(43, System.currentTimeMillis() + 3_600_000L)
        DartSide.restoreAnswerOfNewEngines = { it.error("FAIL", "no", null) }

        broadcast(Intent.ACTION_BOOT_COMPLETED)
        waitFor(120)

        // With every restore answered by an error, there is one first call plus three retries
        // within 120 s.
        assertEquals(4, DartSide.engines[1].methods().count { it == "restoreReminders" })
    }

    @Test
    fun unansweredRestoreIsRetried() {
        addReminder(44, System.currentTimeMillis() + 3_600_000L)
        // Null leaves each restore call unanswered.
        DartSide.restoreAnswerOfNewEngines = null

        broadcast(Intent.ACTION_BOOT_COMPLETED)
        waitFor(30)

        // Two restore calls within 30 s: the first one and a single retry after it went
        // unanswered.
        assertEquals(2, DartSide.engines[1].methods().count { it == "restoreReminders" })
    }

    @Test
    fun clockChangeAsksDartToRestore() {
        // No reminder row is added, yet both clock broadcasts ask for a restore.
        for (action in listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            broadcast(action)
            waitFor(2)
        }
        // Both broadcasts reuse one extra engine.
        assertEquals(2, DartSide.engines.size)
        assertEquals(2, DartSide.engines[1].methods().count { it == "restoreReminders" })
    }

    @Test
    fun lockedBootWaitsForTheUnlock() {
        addReminder(45, System.currentTimeMillis() + 3_600_000L)

        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        waitFor(10)
        // No engine is made while the device is still locked.
        assertEquals(1, DartSide.engines.size)

        // Sent without a package, as the system would broadcast it.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        waitFor(5)
        assertEquals(2, DartSide.engines.size)
        assertTrue(DartSide.engines[1].methods().contains("restoreReminders"))
    }
}
