/*
 * Turns the service's reply to getSessionStates, one Bundle per session, into a list of
 * SessionState values that completes the pending task.
 */
package app.splitinstall;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import internal.SplitInstallCallback;
import tasks.PendingTaskSource;

/** The service's answer to getSessionStates: the states of all sessions. */
final class GetSessionStatesCallback extends SplitInstallCallback {
    GetSessionStatesCallback(SplitInstallServiceClient client, PendingTaskSource taskSource) {
        super(taskSource);
    }

    @Override
    public void onGetSessionStates(List<Bundle> sessionStates) {
        // Order follows the service's list; an empty list of bundles completes the task with an
        // empty list.
        List<SessionState> states = new ArrayList<>();
        for (Bundle bundle : sessionStates) {
            states.add(SessionState.fromBundle(bundle));
        }
        taskSource.setResult(states);
    }
}
