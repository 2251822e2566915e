package internal;

import android.os.Bundle;

import java.util.List;

/**
 * The service's answers. Each call's callback overrides the answer it waits for; any answer it
 * does not wait for, or onError, fails its task.
 */
public abstract class SplitInstallCallback {
    protected final tasks.PendingTaskSource taskSource;

    protected SplitInstallCallback(tasks.PendingTaskSource taskSource) {
        this.taskSource = taskSource;
    }

    public void onStartInstall(int sessionId) { unexpected(); }

    public void onDeferredInstall() { unexpected(); }

    public void onDeferredUninstall() { unexpected(); }

    public void onDeferredLanguageInstall() { unexpected(); }

    public void onDeferredLanguageUninstall() { unexpected(); }

    public void onGetSessionState(Bundle sessionState) { unexpected(); }

    public void onGetSessionStates(List<Bundle> sessionStates) { unexpected(); }

    public void onCancelInstall() { unexpected(); }

    /** The service refused the call; errorCode says why. */
    public void onError(int errorCode) {
        taskSource.setException(new app.splitinstall.SplitInstallException(errorCode));
    }

    private void unexpected() {
        taskSource.setException(new IllegalStateException("Unexpected answer from the split-install service"));
    }
}
