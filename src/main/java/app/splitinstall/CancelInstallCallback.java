/*
 * Completes the pending task of a cancelInstall call when the service confirms it; the task's
 * value is null, since the call returns nothing.
 */
package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's confirmation of cancelInstall. */
final class CancelInstallCallback extends SplitInstallCallback {
    CancelInstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onCancelInstall() {
        taskSource.setResult(null);
    }
}
