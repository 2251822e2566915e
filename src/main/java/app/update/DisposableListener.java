/*
 * Wraps an InstallStateUpdatedListener so that every install-state update reaches the wrapped
 * listener first. Then, for a status of UNKNOWN, DOWNLOADED, FAILED or CANCELED, the dispose
 * callback receives this wrapper itself, which lets the callback single out this exact instance.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.play.core.install.InstallState;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import androidx.annotation.NonNull;

public final class DisposableListener implements InstallStateUpdatedListener {

    @NonNull
    public final Function1<? super DisposableListener, Unit> disposeAction;

    @NonNull
    public final InstallStateUpdatedListener listener;

    /**
     * Both arguments are required; a null one fails at once, and the error names listener or
     * disposeAction.
     */
    public DisposableListener(@NonNull InstallStateUpdatedListener installStateListener, @NonNull Function1<? super DisposableListener, Unit> disposeCallback) {
        Intrinsics.checkNotNullParameter(installStateListener, "listener");
        Intrinsics.checkNotNullParameter(disposeCallback, "disposeAction");
        this.listener = installStateListener;
        this.disposeAction = disposeCallback;
    }

    @NonNull
    public final Function1<? super DisposableListener, Unit> getDisposeAction() {
        return this.disposeAction;
    }

    @NonNull
    public final InstallStateUpdatedListener getListener() {
        return this.listener;
    }

    @Override // InstallStateUpdatedListener
    public void onStateUpdate(@NonNull InstallState installState) {
        Intrinsics.checkNotNullParameter(installState, "state");
        // Forwarding comes before the status check, so the wrapped listener still sees a
        // DOWNLOADED or FAILED state before disposal runs.
        this.listener.onStateUpdate(installState);
        int status = installState.installStatus();
        // Only these four statuses trigger disposal. Any other status leaves the listener attached.
        if (status == InstallStatus.UNKNOWN || status == InstallStatus.DOWNLOADED
                || status == InstallStatus.FAILED || status == InstallStatus.CANCELED) {
            this.disposeAction.invoke(this);
        }
    }
}
