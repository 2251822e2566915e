/*
 * Serves install, uninstall and session queries for on-demand modules and languages through the
 * Play Store's split-install service. Each request method makes a PendingTaskSource, hands the
 * client a remote task holding it, and returns its task, which the matching service callback
 * completes. Module uninstalls are recorded in a local store at once, so the installed-module set
 * hides them before the service acts, and an install clears that mark. Session updates arrive as
 * broadcasts that one receiver, registered while any listener exists, fans out to every listener.
 */
package app.splitinstall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;

import androidx.core.content.ContextCompat;

import com.google.android.play.core.common.IntentSenderForResultStarter;
import model.SessionStatus;
import tasks.PendingTask;
import tasks.PendingTaskSource;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 默认管理器：通过 Play 商店的分割安装服务执行安装，会话状态由服务广播给应用
 */
public final class DefaultInstallManager implements InstallManager {
    private final SplitInstallServiceClient client;
    private final SplitInstallInfo installInfo;
    private final ModuleLanguageMap splitMetadata;
    private final ModuleUninstallStore uninstallStore;
    /**
     * Copy-on-write, so the receiver can iterate while listeners are added or removed without the
     * list changing under it.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries one session's state as a Bundle under session_state, turned
            // into a SessionState and given to every registered listener.
            SessionState state = SessionState.fromBundle(intent.getBundleExtra("session_state"));
            for (StateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        }
    };

    public DefaultInstallManager(SplitInstallServiceClient client, SplitInstallInfo installInfo,
            ModuleLanguageMap splitMetadata, ModuleUninstallStore uninstallStore) {
        this.client = client;
        this.installInfo = installInfo;
        this.splitMetadata = splitMetadata;
        this.uninstallStore = uninstallStore;
    }

    @Override
    public PendingTask<Integer> startInstall(InstallRequest request) {
        // Clearing the uninstall marks first makes the requested modules count as installed again
        // in getInstalledModules once their splits are present.
        uninstallStore.removeModulesToUninstall(request.getModuleNames());
        PendingTaskSource<Integer> source = new PendingTaskSource<>();
        // The same source is passed both times, so whichever of them gets completed, the returned
        // task sees the result.
        client.run(new StartInstallTask(client, source, request.getModuleNames(), request.getLanguages(), source));
        return source.getTask();
    }

    @Override
    public PendingTask<Void> deferredInstall(List<String> moduleNames) {
        uninstallStore.removeModulesToUninstall(moduleNames);
        PendingTaskSource<Void> source = new PendingTaskSource<>();
        client.run(new DeferredInstallTask(client, source, moduleNames, source));
        return source.getTask();
    }

    @Override
    public PendingTask<Void> deferredUninstall(List<String> moduleNames) {
        // Marking comes before the service call, so getInstalledModules hides these modules at
        // once, even if the call later fails.
        uninstallStore.addModulesToUninstall(moduleNames);
        PendingTaskSource<Void> source = new PendingTaskSource<>();
        client.run(new DeferredUninstallTask(client, source, moduleNames, source));
        return source.getTask();
    }

    @Override
    public PendingTask<Void> deferredLanguageInstall(List<Locale> languages) {
        // Languages have no local uninstall store, so language calls go straight to the service.
        PendingTaskSource<Void> source = new PendingTaskSource<>();
        client.run(new DeferredLanguageInstallTask(client, source, languages, source));
        return source.getTask();
    }

    @Override
    public PendingTask<Void> deferredLanguageUninstall(List<Locale> languages) {
        PendingTaskSource<Void> source = new PendingTaskSource<>();
        client.run(new DeferredLanguageUninstallTask(client, source, languages, source));
        return source.getTask();
    }

    @Override
    public PendingTask<SessionState> getSessionState(int sessionId) {
        PendingTaskSource<SessionState> source = new PendingTaskSource<>();
        client.run(new GetSessionStateTask(client, source, sessionId, source));
        return source.getTask();
    }

    @Override
    public PendingTask<List<SessionState>> getSessionStates() {
        PendingTaskSource<List<SessionState>> source = new PendingTaskSource<>();
        client.run(new GetSessionStatesTask(client, source, source));
        return source.getTask();
    }

    @Override
    public PendingTask<Void> cancelInstall(int sessionId) {
        PendingTaskSource<Void> source = new PendingTaskSource<>();
        client.run(new CancelInstallTask(client, source, sessionId, source));
        return source.getTask();
    }

    /** The installed module splits, less those marked for uninstall. */
    @Override
    public Set<String> getInstalledModules() {
        // installInfo builds a new set on every call, so removing from it changes no shared state;
        // splits {a, b} with b marked give {a}.
        Set<String> modules = installInfo.getInstalledModules();
        modules.removeAll(uninstallStore.getModulesToUninstall());
        return modules;
    }

    /** The languages of the app's language splits and of its installed modules' language splits. */
    @Override
    public Set<String> getInstalledLanguages() {
        // Copied because languages are added to it below; a module's language splits count only
        // when the module itself counts as installed.
        Set<String> languages = new HashSet<>(installInfo.getInstalledLanguages());
        for (Object moduleLanguages : splitMetadata.getLanguagesFor(getInstalledModules()).values()) {
            languages.addAll((Set<String>) moduleLanguages);
        }
        return languages;
    }

    @Override
    public void registerListener(StateListener listener) {
        // Locking makes the empty check and the add one step, so two first listeners cannot both
        // register the receiver.
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                ContextCompat.registerReceiver(client.context, stateReceiver,
                        new IntentFilter(SplitInstallServiceClient.ACTION_SESSION_UPDATE), ContextCompat.RECEIVER_EXPORTED);
            }
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(StateListener listener) {
        synchronized (listeners) {
            // The receiver goes away only when a listener was actually removed and none remain,
            // matching the single registration made for the first one.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                client.context.unregisterReceiver(stateReceiver);
            }
        }
    }

    @Override
    public boolean startConfirmationDialogForResult(SessionState state, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Wraps the activity in a starter so both confirmation paths share the checks below.
        return startConfirmationDialogWithStarter(state, new ActivityIntentSenderStarter(this, activity), requestCode);
    }

    /** Hands the session's confirmation to the starter; false when the session awaits none. */
    @Override
    public boolean startConfirmationDialogWithStarter(SessionState state, IntentSenderForResultStarter starter, int requestCode)
            throws IntentSender.SendIntentException {
        // Any other status, or a missing confirmation intent, starts nothing.
        if (state.status() != SessionStatus.REQUIRES_USER_CONFIRMATION || state.resolutionIntent() == null) {
            return false;
        }
        // No fill-in intent, flags or options are passed; the result comes back to the starter
        // under requestCode.
        starter.startIntentSenderForResult(state.resolutionIntent().getIntentSender(), requestCode, null, 0, 0, 0, null);
        return true;
    }
}
