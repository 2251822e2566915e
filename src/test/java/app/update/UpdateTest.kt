/*
 * Checks the in-app update wrappers against Play Core's fake update manager under Robolectric. A
 * shared FakeAppUpdateManager starts each test with an update available. info() drains the main
 * looper so the fake's AppUpdateInfo task has a result, and available() wraps the manager and that
 * info in UpdateResult.UpdateAvailable. Tests then drive the fake through its user and download
 * steps, or feed InstallState objects straight to a listener. They read back the fake's flags, the
 * listener states recorded, the arguments the launchers pass on, or the request codes a
 * ResultFragment receives.
 */
package app.update

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.common.IntentSenderForResultStarter
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateTest {
    /**
     * Version code 2 is offered as available. JUnit builds a new test instance for each test, so
     * every test starts from this fresh fake state.
     */
    private val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(2) }

    /**
     * The fake completes the info task through the main looper, so the looper is idled before
     * result is read.
     */
    private fun info() = store.appUpdateInfo.also { shadowOf(Looper.getMainLooper()).idle() }.result as AppUpdateInfo

    /**
     * Each call takes a new AppUpdateInfo, so a later start sees the fake's current state.
     */
    private fun available() = UpdateResult.UpdateAvailable(store, info())

    @Test
    fun updateFlowsStartWithTheirType() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Request code 7 is arbitrary. A successful flexible start records AppUpdateType.FLEXIBLE
        // (0) and shows the fake's confirmation dialog.
        assertTrue(available().startFlexibleUpdate(activity, 7))
        assertEquals(0, store.typeForUpdateInProgress)
        assertTrue(store.isConfirmationDialogVisible)
        // Rejecting ends the flexible flow, so the immediate flow can start on the same fake.
        store.userRejectsUpdate()

        assertTrue(available().startImmediateUpdate(activity, 7))
        // 1 is AppUpdateType.IMMEDIATE, which the fake shows as its immediate flow.
        assertEquals(1, store.typeForUpdateInProgress)
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    fun fragmentUpdateFlowsAskTheHostActivityForTheFragment() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ResultFragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "update").commitNow()
        // This is a real manager from the factory, not the fake, so the start goes through the
        // host activity's IntentSender request.
        val manager = AppUpdateManagerFactory.create(host)

        // Both fragment variants run against the same host and fragment. Each pass builds a fresh
        // UpdateAvailable from fresh info.
        for (start in listOf(UpdateResult.UpdateAvailable::startFlexibleUpdateForFragment, UpdateResult.UpdateAvailable::startImmediateUpdateForFragment)) {
            assertTrue(start(UpdateResult.UpdateAvailable(manager, info()), fragment, 8))
            // The host starts the update's IntentSender under its result registry's code, which leads back to the fragment's.
            val request = shadowOf(host).lastIntentSenderRequest
            assertNotNull(request.intentSender)
            host.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        }
        // There is one entry per pass, and each carries the fragment's own code 8. This shows that
        // the registry's code was mapped back to the fragment's.
        assertEquals(listOf(8, 8), fragment.requestCodes)
    }

    @Test
    fun awaitCompletionCompletesTheDownloadedUpdate() {
        available().startFlexibleUpdate(Robolectric.buildActivity(Activity::class.java).get(), 7)
        // The flexible flow is taken through accept, download start and download complete, so the
        // update waits in the downloaded state.
        store.userAcceptsUpdate(); store.downloadStarts(); store.downloadCompletes()
        val states = mutableListOf<Int>()
        // The listener is registered after the download completed, so it only collects states
        // caused by awaitCompletion.
        store.registerListener { states.add(it.installStatus()) }
        var done: Result<Unit?>? = null

        // The suspend block starts with no dispatcher, so it runs on the test thread until it
        // suspends. done is set when the continuation resumes.
        suspend { UpdateResult.Completing(store).awaitCompletion() }.startCoroutine(Continuation(EmptyCoroutineContext) { done = it })
        shadowOf(Looper.getMainLooper()).idle()

        // A single INSTALLING state means the update was asked to complete exactly once.
        assertEquals(listOf(InstallStatus.INSTALLING), states)
        assertTrue(done!!.isSuccess)
    }

    /**
     * A fixed InstallState whose only varying value is the status, used to feed a listener without
     * going through the fake's flow.
     */
    private fun state(status: Int) = object : InstallState() {
        override fun installErrorCode() = 0
        override fun installStatus() = status
        override fun bytesDownloaded() = 0L
        override fun totalBytesToDownload() = 0L
        override fun packageName() = "com.example.drug_health"
    }

    @Test
    fun disposableListenerForwardsEveryStateAndDisposesOnEndingStatuses() {
        val forwarded = mutableListOf<Int>()
        val disposed = mutableListOf<DisposableListener>()
        // The second lambda is the dispose callback; it records which listener asked to be
        // disposed.
        val listener = DisposableListener(InstallStateUpdatedListener { forwarded.add(it.installStatus()) }) { disposed.add(it); Unit }

        store.registerListener(listener)
        available().startFlexibleUpdate(Robolectric.buildActivity(Activity::class.java).get(), 7)
        store.userAcceptsUpdate(); store.downloadStarts()
        // PENDING and DOWNLOADING keep the listener registered.
        assertTrue(disposed.isEmpty())
        store.downloadCompletes()
        assertEquals(listOf(listener), disposed)
        // Every state is forwarded, including the one that triggers disposal.
        assertEquals(listOf(InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED), forwarded)

        // Feeds statuses 0 through 11 straight to the listener and keeps those for which the
        // dispose callback added to the list.
        val disposing = (0..11).filter { status ->
            val before = disposed.size
            listener.onStateUpdate(state(status))
            disposed.size > before
        }
        // Exactly four statuses dispose. Disposal is not one-shot: the same listener asks again on
        // each of them.
        assertEquals(listOf(0, 5, 6, 11), disposing)
        // After the fake's first three states, all twelve direct states were still forwarded, even
        // after disposal had been requested.
        assertEquals((0..11).toList(), forwarded.drop(3))
    }

    @Test
    fun launchersPassAllSevenArgumentsThrough() {
        val app = RuntimeEnvironment.getApplication()
        // The IntentSender serves only as a distinct value to compare; the PendingIntent is never
        // sent.
        val sender = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender
        val fillIn = Intent("fill")
        val options = Bundle()
        // IntentSenderLauncher and IntentSenderInvoker take the same seven-argument function, so
        // one loop checks both.
        for (make in listOf<((IntentSender, Int, Intent?, Int, Int, Int, Bundle?) -> Any) -> IntentSenderForResultStarter>(::IntentSenderLauncher, ::IntentSenderInvoker)) {
            val got = mutableListOf<Any?>()
            // The values 5, 1, 2 and 3 are distinct, so any swapped argument shows up as a
            // mismatch.
            make { a, b, c, d, e, f, g -> got.addAll(listOf(a, b, c, d, e, f, g)) }.startIntentSenderForResult(sender, 5, fillIn, 1, 2, 3, options)
            assertEquals(listOf(sender, 5, fillIn, 1, 2, 3, options), got)
        }
    }
}

/** A fragment that notes the request code of each result it is given. */
class ResultFragment : Fragment() {
    /**
     * Filled by onActivityResult in call order; the fragment test reads it after all dispatches.
     */
    val requestCodes = mutableListOf<Int>()

    @Deprecated("Fragment.onActivityResult is deprecated")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        requestCodes.add(requestCode)
    }
}
