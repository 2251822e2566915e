package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's answer to startInstall: the new session's id. */
final class StartInstallCallback extends SplitInstallCallback {
    StartInstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onStartInstall(int sessionId) {
        taskSource.setResult(sessionId);
    }
}
