/*
 * Completes the pending task of a deferredLanguageInstall call with null once the service confirms
 * it, as the call yields no value.
 */
package app.splitinstall;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's confirmation of deferredLanguageInstall. */
final class DeferredLanguageInstallCallback extends SplitInstallCallback {
    DeferredLanguageInstallCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onDeferredLanguageInstall() {
        taskSource.setResult(null);
    }
}
