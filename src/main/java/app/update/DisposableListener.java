package app.update;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.play.core.install.InstallState;

import kotlin.Unit;

import functions.DisposeCallback;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import androidx.annotation.NonNull;

/**
 * Wraps a listener and runs the dispose action once certain statuses arrive.
 */
public final class DisposableListener implements InstallStateUpdatedListener {

    @NonNull
    public final DisposeCallback<DisposableListener, Unit> disposeAction;

    @NonNull
    public final InstallStateUpdatedListener listener;

    public DisposableListener(@NonNull InstallStateUpdatedListener installStateListener, @NonNull DisposeCallback<? super DisposableListener, Unit> disposeCallback) {
        Intrinsics.checkNotNullParameter(installStateListener, "listener");
        Intrinsics.checkNotNullParameter(disposeCallback, "disposeAction");
        this.listener = installStateListener;
        this.disposeAction = (DisposeCallback<DisposableListener, Unit>) disposeCallback;
    }

    @NonNull
    public final DisposeCallback<DisposableListener, Unit> getDisposeAction() {
        return this.disposeAction;
    }

    @NonNull
    public final InstallStateUpdatedListener getListener() {
        return this.listener;
    }

    @Override // InstallStateUpdatedListener
    public void onStateUpdate(@NonNull InstallState installState) {
        Intrinsics.checkNotNullParameter(installState, "state");
        // Forward first, so the wrapped listener still receives the status that ends the
        // registration.
        this.listener.onStateUpdate(installState);
        int status = installState.installStatus();
        // Only statuses 0, 11, 5 and 6 trigger disposal. Any other status leaves the listener
        // attached.
        if (status == 0 || status == 11 || status == 5 || status == 6) {
            // The dispose action receives this wrapper, not the inner listener.
            this.disposeAction.invoke(this);
        }
    }
}
