/*
 * Robolectric tests of the split-install component. SplitInstallServiceStandIn is bound under the
 * Play Store's component name, a component is built from SplitInstallModule, and a listener
 * records each state update as a pair of session id and status. Tasks are awaited by idling the
 * main looper, and later updates by advancing it a second. Setting the local_testing_dir metadata
 * switches the component to installing from a dir under the app's external files dir.
 */
package app.splitinstall

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.android.vending.splitinstall.SplitInstallServiceStandIn
import internal.SplitInstallCallback
import internal.SplitInstallService
import model.SessionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tasks.PendingTask
import testing.LocalTestingInstallManager
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplitInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records the deferred requests it receives in its deferred map, which a test checks after
     * those calls.
     */
    private val store = SplitInstallServiceStandIn(app)
    private val states = mutableListOf<Pair<Int, Int>>()
    /**
     * Each update is kept as (sessionId, status), e.g. 1 to 2 for session 1 downloading.
     */
    private val listener = StateListener { states.add(it.sessionId() to it.status()) }

    /**
     * Any bindService call to that component gets this service; the cast means the service must
     * also be a Binder.
     */
    private fun playStore(service: SplitInstallService) =
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "SplitInstallService"), service as android.os.IBinder)

    /**
     * Editing this package info lets a test set metadata and split names before a component reads
     * them.
     */
    private fun packageInfo() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    /**
     * Each call builds a new component, so a second one shows what survives outside the first.
     */
    private fun component() = SplitInstallComponentBuilder().setComponent(SplitInstallModule(app)).build()

    /**
     * Idling the main looper runs the work posted there; the same task is returned for chaining.
     */
    private fun <T> PendingTask<T>.await(): PendingTask<T> = also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * A successful task or another exception type makes the test error out at the cast.
     */
    private fun errorCode(task: PendingTask<*>) = (task.await().exception as SplitInstallException).errorCode

    private fun localTestingDir(name: String) {
        // Replaces the whole metadata bundle; the name is resolved under the external files dir.
        packageInfo().applicationInfo!!.metaData = Bundle().apply { putString("local_testing_dir", name) }
    }

    @Test
    fun builderNeedsItsModule() {
        assertTrue(component() is SplitInstallComponent)
        try {
            SplitInstallComponentBuilder().build()
            // AssertionError is not an IllegalStateException, so it escapes the catch and fails
            // the test.
            throw AssertionError("built without a module")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("SplitInstallModule"))
        }
    }

    @Test
    fun managerRoutesByTheLocalTestingDir() {
        val plain = component()
        assertTrue(plain.manager is SplitInstallManagerRouter)
        assertNull(plain.localTestingDir)
        assertTrue((plain.manager as SplitInstallManagerRouter).delegate is DefaultInstallManager)

        localTestingDir("local_testing")
        val testing = component()
        assertEquals(File(app.getExternalFilesDir(null), "local_testing"), testing.localTestingDir)
        assertTrue((testing.manager as SplitInstallManagerRouter).delegate is LocalTestingInstallManager)
    }

    @Test
    fun installThroughThePlayStoreReportsSessionStates() {
        playStore(store)
        val manager = component().manager
        manager.registerListener(listener)

        val install = manager.startInstall(InstallRequest(listOf("maps"), listOf(Locale.FRENCH))).await()
        // The result is the session id, and the first session here is 1.
        assertEquals(1, install.result)
        // Advancing the clock by a second lets the service deliver its later status updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Statuses 1 to 5 in order: PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED.
        assertEquals((1..5).map { 1 to it }, states)
        val state = manager.getSessionState(1).await().result
        assertEquals(SessionStatus.INSTALLED, state.status())
        assertEquals(listOf("maps"), state.moduleNames())
        // Locales come back as language codes, so Locale.FRENCH is reported as fr.
        assertEquals(listOf("fr"), state.languages())
        assertEquals(listOf(1), manager.getSessionStates().await().result.map { it.sessionId() })
        assertEquals(SplitInstallException.SESSION_NOT_FOUND, errorCode(manager.getSessionState(7)))
        // Canceling an installed session is refused with INVALID_REQUEST.
        assertEquals(SplitInstallException.INVALID_REQUEST, errorCode(manager.cancelInstall(1)))

        manager.unregisterListener(listener)
        manager.startInstall(InstallRequest(listOf("camera"), emptyList())).await()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The unregistered listener gets nothing from the camera session, so the list stays at
        // five.
        assertEquals(5, states.size)
    }

    @Test
    fun canceledSessionStopsAndIsReported() {
        playStore(store)
        val manager = component().manager
        // addListener and removeListener are used here in place of register and unregister.
        manager.addListener(listener)

        manager.startInstall(InstallRequest(listOf("maps"), emptyList())).await()
        assertTrue(manager.cancelInstall(1).await().isSuccessful)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Canceling right after the start leaves PENDING followed by CANCELED, with none of the
        // download statuses.
        assertEquals(listOf(1 to SessionStatus.PENDING, 1 to SessionStatus.CANCELED), states)
        manager.removeListener(listener)
    }

    @Test
    fun deferredRequestsReachTheServiceAndUninstallMarksTheModule() {
        playStore(store)
        // The base splits give the modules; config.fr, maps.config.de and camera.config.it give
        // the languages fr, de and it.
        packageInfo().splitNames = arrayOf("maps", "camera", "config.fr", "maps.config.de", "camera.config.it")
        val manager = component().manager
        assertEquals(setOf("maps", "camera"), manager.installedModules)
        assertEquals(setOf("fr", "de", "it"), manager.installedLanguages)

        for (task in listOf(manager.deferredInstall(listOf("video")), manager.deferredUninstall(listOf("camera")),
                manager.deferredLanguageInstall(listOf(Locale.GERMAN)), manager.deferredLanguageUninstall(listOf(Locale.ITALIAN)))) {
            assertTrue(task.await().isSuccessful)
        }

        // Each deferred call reaches the service once, with languages again as language codes.
        assertEquals(mapOf("install" to listOf("video"), "uninstall" to listOf("camera"),
            "languageInstall" to listOf("de"), "languageUninstall" to listOf("it")), store.deferred)
        // The package info still lists camera and camera.config.it, yet both drop out after the
        // uninstalls.
        assertEquals(setOf("maps"), manager.installedModules)
        assertEquals(setOf("fr", "de"), manager.installedLanguages)
    }

    @Test
    fun moduleInstalledAgainAfterDeferredUninstallCountsAgain() {
        playStore(store)
        packageInfo().splitNames = arrayOf("camera")
        val manager = component().manager
        // The loop runs twice, reinstalling once with startInstall and once with deferredInstall.
        for (install in listOf({ manager.startInstall(InstallRequest(listOf("camera"), emptyList())) }, { manager.deferredInstall(listOf("camera")) })) {
            manager.deferredUninstall(listOf("camera")).await()
            // A deferred uninstall hides the module at once, before any reinstall.
            assertTrue(manager.installedModules.isEmpty())
            install().await()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Installing again makes the module count as installed despite the earlier uninstall.
            assertEquals(setOf("camera"), manager.installedModules)
        }
    }

    @Test
    fun remoteExceptionFailsTheTask() {
        // Every call on the proxy throws RemoteException; wrapping the proxy in a Binder lets it
        // be bound.
        playStore(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SplitInstallService::class.java)) { _, _, _ ->
            throw RemoteException("Play Store died")
        }.let { proxy -> object : android.os.Binder(), SplitInstallService by proxy as SplitInstallService {} })

        val task = component().manager.startInstall(InstallRequest(listOf("maps"), emptyList())).await()

        assertTrue(task.exception is RuntimeException)
        // The RemoteException arrives as the cause of a RuntimeException.
        assertTrue(task.exception!!.cause is RemoteException)
    }

    @Test
    fun confirmationGoesToTheStarterOnlyWhenTheSessionAwaitsIt() {
        // No service is bound, since confirmation only needs the session's PendingIntent.
        val manager = component().manager
        val confirm = PendingIntent.getActivity(app, 0, Intent("confirm"), PendingIntent.FLAG_IMMUTABLE)
        val waiting = SessionState(3, SessionStatus.REQUIRES_USER_CONFIRMATION, 0, listOf("maps"), emptyList(), confirm)
        val started = mutableListOf<Pair<IntentSender, Int>>()

        // For a session awaiting confirmation, the starter gets the intent sender and request code
        // 11.
        assertTrue(manager.startConfirmationDialogWithStarter(waiting, { sender, code, _, _, _, _, _ -> started.add(sender to code) }, 11))
        assertEquals(listOf(confirm.intentSender to 11), started)
        val downloading = SessionState(3, SessionStatus.DOWNLOADING, 0, listOf("maps"), emptyList(), null)
        // A downloading session is refused, and its starter, which would throw, is not called.
        assertFalse(manager.startConfirmationDialogWithStarter(downloading, { _, _, _, _, _, _, _ -> throw AssertionError() }, 11))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(manager.startConfirmationDialogForResult(waiting, activity, 12))
        // Robolectric records the activity's last intent-sender request, here with code 12.
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(confirm.intentSender to 12, request.intentSender to request.requestCode)
    }

    /**
     * This is the private dir name that LocalTestingInstallManager copies into.
     */
    private fun installedSplit(name: String) = File(app.getDir("local_testing_splits", Context.MODE_PRIVATE), name)

    @Test
    fun localTestingCopiesTheSplitsLyingInTheDirIntoTheApp() {
        localTestingDir("local_testing")
        val component = component()
        // Only the fr language split exists, so the de in the request below copies nothing.
        component.localTestingDir.apply { mkdirs(); File(this, "maps.apk").writeText("maps split"); File(this, "maps.config.fr.apk").writeText("fr") }
        component.manager.registerListener(listener)

        // No await is needed: the local manager completes the task and reports all five states
        // before returning.
        assertEquals(1, component.manager.startInstall(InstallRequest(listOf("maps"), listOf(Locale.FRENCH, Locale.GERMAN))).result)
        assertEquals((1..5).map { 1 to it }, states)
        // A fresh component reads the same private dir, so it sees the copies the first one made.
        val later = component().manager
        assertEquals(setOf("maps"), later.installedModules)
        assertEquals(setOf("fr"), later.installedLanguages)
        assertEquals("maps split", installedSplit("maps.apk").readText())

        // Local uninstalls finish before returning, so their tasks are not awaited.
        later.deferredLanguageUninstall(listOf(Locale.FRENCH))
        assertEquals(setOf("maps") to emptySet<String>(), later.installedModules to later.installedLanguages)
        later.deferredUninstall(listOf("maps"))
        // The first component also sees the emptied dir, since the installed state lives only in
        // the files.
        assertTrue(component.manager.installedModules.isEmpty())
    }

    @Test
    fun localTestingSessionFailsOnAMissingSplitOrAFailedCopy() {
        localTestingDir("local_testing")
        val component = component()
        component.localTestingDir.apply { mkdirs(); File(this, "maps.apk").writeText("apk"); File(this, "video.apk").writeText("apk") }
        // A non-empty directory named video.apk sits where the video copy must go, so replacing it
        // throws an IOException and that session fails with INTERNAL_ERROR.
        installedSplit("video.apk/in_the_way").apply { parentFile!!.mkdirs(); writeText("") }
        val manager = component.manager
        manager.registerListener(listener)

        assertEquals(1, manager.startInstall(InstallRequest(listOf("maps"), emptyList())).result)
        // camera has no split in the dir, so its session fails before any copy.
        assertEquals(SplitInstallException.MODULE_UNAVAILABLE, errorCode(manager.startInstall(InstallRequest(listOf("camera"), emptyList()))))
        assertEquals(2 to SessionStatus.FAILED, states.last())
        assertEquals(SplitInstallException.INTERNAL_ERROR, errorCode(manager.startInstall(InstallRequest(listOf("video"), emptyList()))))
        assertEquals(3 to SessionStatus.FAILED, states.last())
        // The video.apk directory is not a file, so it does not count as an installed module.
        assertEquals(setOf("maps"), manager.installedModules)
        assertEquals(SessionStatus.INSTALLED, manager.getSessionState(1).result.status())
        // Failed sessions keep their ids, so the three starts are listed as 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), manager.sessionStates.result.map { it.sessionId() })
        assertEquals(SplitInstallException.SESSION_NOT_FOUND, errorCode(manager.getSessionState(9)))
        assertEquals(SplitInstallException.INVALID_REQUEST, errorCode(manager.cancelInstall(1)))
    }

    @Test
    fun uninstallStoreKeepsItsMarks() {
        val uninstall = ModuleUninstallStore(app)
        // A new store starts with nothing marked.
        assertTrue(uninstall.modulesToUninstall.isEmpty())
        uninstall.addModulesToUninstall(listOf("a"))
        uninstall.addModulesToUninstall(listOf("a", "b"))
        // Adding a again keeps a single mark, and a second store for the app sees the same marks,
        // so they outlive the instance.
        assertEquals(setOf("a", "b"), ModuleUninstallStore(app).modulesToUninstall)
        // Removing c, which was never marked, is ignored.
        uninstall.removeModulesToUninstall(listOf("b", "c"))
        assertEquals(setOf("a"), uninstall.modulesToUninstall)
        uninstall.clearModulesToUninstall()
        assertTrue(uninstall.modulesToUninstall.isEmpty())
    }

    @Test
    fun languageMapGivesEachSplitTheQueriedModulesLanguages() {
        val builder = ModuleLanguageMapBuilder().addEntry("m1", "s1", "en").addEntry("m2", "s1", "fr")
            .addEntry("m3", "s2", "it").addEntry("m3", "s2", "de")
        val map = builder.build()
        // An entry added after build does not reach the built map.
        builder.addEntry("m1", "s3", "es")

        // Every split appears, with an empty set where the queried modules have no language: m1
        // has none in s2.
        assertEquals(mapOf("s1" to setOf("en"), "s2" to emptySet<String>()), map.getLanguagesFor(listOf("m1")))
        // Only de appears for m3 in s2, so the second entry for the same module and split replaced
        // the first.
        assertEquals(mapOf("s1" to setOf("en", "fr"), "s2" to setOf("de")), map.getLanguagesFor(listOf("m1", "m2", "m3")))
    }
}
