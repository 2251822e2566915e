@file:JvmName("UpdateHelper")

package app.update

import androidx.fragment.app.Fragment
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Completes a downloaded update and returns when the install has been completed. */
suspend fun awaitInstallCompletion(appUpdateManager: AppUpdateManager): Unit = suspendCoroutine { continuation ->
    appUpdateManager.completeUpdate().addOnCompleteListener { task ->
        if (task.isSuccessful) continuation.resume(Unit) else continuation.resumeWithException(task.exception!!)
    }
}

/** Starts the update flow of the given type with the Fragment's startIntentSenderForResult. */
fun startUpdateForFragment(
    appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo, updateType: Int, fragment: Fragment, requestCode: Int
): Boolean = appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, IntentSenderLauncher { sender, code, fillIn, mask, values, extra, options ->
    fragment.startIntentSenderForResult(sender, code, fillIn, mask, values, extra, options)
}, requestCode)
