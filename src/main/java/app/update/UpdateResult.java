/*
 * Models the states an in-app update check can report as subclasses of one abstract type, so a
 * caller can branch on the concrete class. Idle carries nothing, and InstallProgress only wraps an
 * InstallState. UpdateAvailable keeps an AppUpdateManager with its AppUpdateInfo and starts a
 * flexible or immediate flow, either from an Activity directly or from a Fragment through
 * UpdateHelper. Completing hands its manager to UpdateHelper.awaitInstallCompletion and waits as a
 * coroutine.
 */
package app.update;

import android.app.Activity;
import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.play.core.install.InstallState;

import kotlin.Unit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

/**
 * Subclasses call super(null), which picks the DefaultConstructorMarker overload; that overload
 * ignores the marker and runs the no-argument constructor.
 */
public abstract class UpdateResult {

    public static final class Completing extends UpdateResult {
        public final AppUpdateManager appUpdateManager;

        public Completing(@NonNull AppUpdateManager appUpdateManager) {
            super(null);
            Intrinsics.checkNotNullParameter(appUpdateManager, "appUpdateManager");
            this.appUpdateManager = appUpdateManager;
        }

        @Nullable
        public final Object awaitCompletion(@NonNull Continuation<? super Unit> continuation) {
            Object objAwaitInstallCompletion = UpdateHelper.awaitInstallCompletion(this.appUpdateManager, continuation);
            // When the helper finishes without suspending, its own return value is dropped and
            // Unit.INSTANCE is returned instead, so callers only learn that waiting ended.
            return objAwaitInstallCompletion == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? objAwaitInstallCompletion : Unit.INSTANCE;
        }
    }

    public static final class Idle extends UpdateResult {
        /**
         * A shared instance, so reporting the idle state needs no new object each time.
         */
        public static final Idle INSTANCE = new Idle();

        public Idle() {
            super(null);
        }
    }

    public static final class InstallProgress extends UpdateResult {

        @NonNull
        public final InstallState installState;

        public InstallProgress(@NonNull InstallState installState) {
            super(null);
            Intrinsics.checkNotNullParameter(installState, "installState");
            this.installState = installState;
        }

        @NonNull
        public final InstallState getInstallState() {
            return this.installState;
        }
    }

    public static final class UpdateAvailable extends UpdateResult {
        public final AppUpdateManager appUpdateManager;

        @NonNull
        public final AppUpdateInfo updateInfo;

        public UpdateAvailable(@NonNull AppUpdateManager appUpdateManager, @NonNull AppUpdateInfo appUpdateInfo) {
            super(null);
            Intrinsics.checkNotNullParameter(appUpdateManager, "appUpdateManager");
            Intrinsics.checkNotNullParameter(appUpdateInfo, "updateInfo");
            this.appUpdateManager = appUpdateManager;
            this.updateInfo = appUpdateInfo;
        }

        @NonNull
        public final AppUpdateInfo getUpdateInfo() {
            return this.updateInfo;
        }

        /**
         * Returns the manager's own boolean result unchanged. requestCode is passed through so the
         * activity can match the flow's result, and IntentSender.SendIntentException propagates
         * from the manager.
         */
        public final boolean startFlexibleUpdate(@NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException {
            Intrinsics.checkNotNullParameter(activity, "activity");
            // The update type is the only difference between the flexible and immediate methods.
            return this.appUpdateManager.startUpdateFlowForResult(this.updateInfo, AppUpdateType.FLEXIBLE, activity, requestCode);
        }

        /**
         * The Fragment variants go through UpdateHelper.startUpdateForFragment instead of calling
         * the manager directly, passing the same info and update type as the Activity variants.
         */
        public final boolean startFlexibleUpdateForFragment(@NonNull Fragment fragment, int requestCode) throws IntentSender.SendIntentException {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            return UpdateHelper.startUpdateForFragment(this.appUpdateManager, this.updateInfo, AppUpdateType.FLEXIBLE, fragment, requestCode);
        }

        public final boolean startImmediateUpdate(@NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException {
            Intrinsics.checkNotNullParameter(activity, "activity");
            return this.appUpdateManager.startUpdateFlowForResult(this.updateInfo, AppUpdateType.IMMEDIATE, activity, requestCode);
        }

        public final boolean startImmediateUpdateForFragment(@NonNull Fragment fragment, int requestCode) throws IntentSender.SendIntentException {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            return UpdateHelper.startUpdateForFragment(this.appUpdateManager, this.updateInfo, AppUpdateType.IMMEDIATE, fragment, requestCode);
        }
    }

    public UpdateResult() {
    }

    public UpdateResult(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
