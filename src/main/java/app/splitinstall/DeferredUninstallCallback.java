/*
 * Completes the pending task of a deferredUninstall call with null once the service confirms it,
 * as the call yields no value.
 */
package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's confirmation of deferredUninstall. */
final class DeferredUninstallCallback extends SplitInstallCallback {
    DeferredUninstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onDeferredUninstall() {
        taskSource.setResult(null);
    }
}
