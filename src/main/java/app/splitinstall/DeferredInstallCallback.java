/*
 * Completes the pending task of a deferredInstall call with null once the service confirms it, as
 * the call yields no value.
 */
package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's confirmation of deferredInstall. */
final class DeferredInstallCallback extends SplitInstallCallback {
    DeferredInstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onDeferredInstall() {
        taskSource.setResult(null);
    }
}
