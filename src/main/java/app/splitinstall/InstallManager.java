/*
 * Declares the operations for on-demand modules and languages: requests return pending tasks that
 * complete later, session progress reaches registered StateListener objects, and confirmation
 * dialogs start from a session state.
 */
package app.splitinstall;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import tasks.PendingTask;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Installs and uninstalls the app's on-demand modules and languages. */
public interface InstallManager {
    /**
     * In DefaultInstallManager, the deferred calls complete with null when the service confirms
     * the request.
     */
    PendingTask<Void> deferredInstall(List<String> moduleNames);

    void registerListener(@NonNull StateListener sessionListener);

    PendingTask<SessionState> getSessionState(int sessionId);

    PendingTask<Void> deferredLanguageInstall(List<Locale> languages);

    Set<String> getInstalledModules();

    PendingTask<Void> cancelInstall(int sessionId);

    PendingTask<List<SessionState>> getSessionStates();

    PendingTask<Void> deferredUninstall(List<String> moduleNames);

    /**
     * In DefaultInstallManager this returns false, starting nothing, when the state does not await
     * user confirmation.
     */
    boolean startConfirmationDialogForResult(@NonNull SessionState state, @NonNull Activity activity, int requestCode)
            throws IntentSender.SendIntentException;

    /**
     * Completes with the id of the new session, which getSessionState and cancelInstall take and
     * which the states given to listeners carry.
     */
    PendingTask<Integer> startInstall(@NonNull InstallRequest request);

    void unregisterListener(@NonNull StateListener sessionListener);

    PendingTask<Void> deferredLanguageUninstall(List<Locale> languages);

    /** The same as registerListener. */
    default void addListener(@NonNull StateListener sessionListener) {
        registerListener(sessionListener);
    }

    boolean startConfirmationDialogWithStarter(@NonNull SessionState state, @NonNull IntentSenderForResultStarter starter, int requestCode)
            throws IntentSender.SendIntentException;

    Set<String> getInstalledLanguages();

    /** The same as unregisterListener. */
    default void removeListener(@NonNull StateListener sessionListener) {
        unregisterListener(sessionListener);
    }
}
