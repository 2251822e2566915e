/*
 * Tests how ReminderService and DaemonService keep each other running under Robolectric: sticky
 * restarts and their disable and enable actions, the wake lock, the heartbeat check, and the
 * restart when the daemon's binder is dead. A restart is observed as the services started on the
 * application, read from the shadow's queue in order, so the expected list is ReminderService then
 * DaemonService. Each test first binds a DaemonService, live or destroyed, where ReminderService
 * binds.
 */
package com.example.drug_health

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest : AppTestBase() {
    private val restarted = listOf(ReminderService::class.java.name, DaemonService::class.java.name)

    /**
     * Drains the shadow's queue until it gives null, so each call sees only the starts made since
     * the previous call.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    /** Binds ReminderService's connection to a DaemonService, live or already gone. */
    private fun daemonBinder(alive: Boolean) {
        val daemon = Robolectric.buildService(DaemonService::class.java).create()
        val binder = daemon.get().onBind(Intent())
        // Destroying the daemon before its binder is bound hands ReminderService the binder of a
        // service that is already gone.
        if (!alive) daemon.destroy()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DaemonService::class.java), binder)
    }

    /** A created ReminderService, its own bind to the daemon left out of the started services. */
    private fun reminderService() = Robolectric.buildService(ReminderService::class.java).create().get().also {
        // Runs the work that creation posted before the queue is read.
        idle()
        shadowOf(app).nextStartedService
    }

    @Test
    fun servicesStartStickyUnlessTheirDisableActionWasSent() {
        daemonBinder(alive = true)
        for ((create, actions) in listOf(
            { reminderService() as Service } to (ReminderService.ACTION_DISABLE_RESTART to ReminderService.ACTION_ENABLE_RESTART),
            { Robolectric.buildService(DaemonService::class.java).create().get() as Service } to
                (DaemonService.ACTION_DISABLE_RESTART to DaemonService.ACTION_ENABLE_RESTART))) {
            val service = create()
            assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(actions.first), 0, 2))
            // A newly created instance also answers not sticky, so the disable setting outlives
            // the instance that received it; the enable action below restores it for new instances
            // too.
            assertEquals(Service.START_NOT_STICKY, create().onStartCommand(null, 0, 1))
            assertEquals(Service.START_STICKY, service.onStartCommand(Intent(actions.second), 0, 3))
            assertEquals(Service.START_STICKY, create().onStartCommand(null, 0, 1))
        }
    }

    @Test
    fun degradeDropsTheWakeLockAndRescheduleRestartsAndRestoresIt() {
        daemonBinder(alive = true)
        val service = reminderService()
        // Creating ReminderService takes a wake lock that is held from then on.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        service.onStartCommand(Intent(ReminderService.ACTION_DEGRADE), 0, 1)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        service.onStartCommand(Intent(ReminderService.ACTION_RESCHEDULE), 0, 2)
        // Reschedule starts both services and takes the wake lock again, whose tag is checked
        // below.
        assertEquals(restarted, startedServices())
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("drug_health:ReminderServiceLock", shadowOf(lock).tag)
        assertTrue(lock.isHeld)
    }

    @Test
    fun destroyedReminderServiceIsNotToldOfARestart() {
        daemonBinder(alive = true)
        Robolectric.buildService(ReminderService::class.java).create().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        ServiceManager.getInstance(app).restartServices()
        // After destroy, a restart does not take the wake lock again for the destroyed instance.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun threeLateHeartbeatsRunningRestartTheServices() {
        daemonBinder(alive = true)
        val service = reminderService()
        fun field(name: String) = ReminderService::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Heartbeats run on the looper of the service's own HandlerThread, so idling that looper,
        // not the main one, is what runs them.
        val heartbeat = shadowOf((field("serviceThread").get(service) as android.os.HandlerThread).looper)
        /** The next beat comes eleven minutes after the last one, more than two intervals. */
        fun lateBeat() {
            // Moving the last heartbeat eleven minutes back and then idling five minutes makes the
            // next beat find the gap too long.
            field("lastHeartbeatTime").setLong(service, System.currentTimeMillis() - Duration.ofMinutes(11).toMillis())
            heartbeat.idleFor(Duration.ofMinutes(5))
        }

        lateBeat()
        // An on-time beat after the first late one resets the count: the two late beats that
        // follow give no restart, and only the third in a row does.
        heartbeat.idleFor(Duration.ofMinutes(5))
        lateBeat()
        lateBeat()
        assertTrue(startedServices().isEmpty())
        lateBeat()
        assertEquals(restarted, startedServices())
    }

    @Test
    fun daemonGoneRestartsTheServices() {
        daemonBinder(alive = false)
        reminderService()
        // With a dead daemon binder, creating ReminderService alone restarts both services.
        assertEquals(restarted, startedServices())
    }
}
