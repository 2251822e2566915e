/*
 * Completes the pending task of a deferredLanguageUninstall call with null once the service
 * confirms it, as the call yields no value.
 */
package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's confirmation of deferredLanguageUninstall. */
final class DeferredLanguageUninstallCallback extends SplitInstallCallback {
    DeferredLanguageUninstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onDeferredLanguageUninstall() {
        taskSource.setResult(null);
    }
}
