/*
 * Turns the service's reply to a getSessionState call into a SessionState and completes the
 * pending task with it.
 */
package app.splitinstall;

import android.os.Bundle;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's answer to getSessionState: that session's state. */
final class GetSessionStateCallback extends SplitInstallCallback {
    GetSessionStateCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onGetSessionState(Bundle sessionState) {
        // Missing lists in the Bundle become empty lists through fromBundle.
        taskSource.setResult(SessionState.fromBundle(sessionState));
    }
}
