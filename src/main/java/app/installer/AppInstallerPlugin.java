/*
 * Launches the system package installer for an APK file when a Flutter method channel asks for it.
 * onMethodCall answers only "installApk". It needs a context set beforehand through setContext,
 * reads the "filePath" argument and checks that the file exists. It then wraps the file in a
 * FileProvider content URI and starts an ACTION_VIEW activity for it. Each failure goes back to
 * the caller as an error code on the result instead of being thrown.
 */
package app.installer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppInstallerPlugin implements MethodChannel.MethodCallHandler {
    public final String TAG = "AppInstaller";
    public @Nullable Context context;

    @Nullable
    public final Context getContext() {
        return context;
    }

    public final void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull final MethodChannel.Result result) {
        // This check runs before the method name is compared, so while no context is set even an
        // unknown method gets NO_CONTEXT rather than notImplemented.
        if (context == null) {
            result.error("NO_CONTEXT", "Context is not initialized", null);
            return;
        }

        if (Intrinsics.areEqual(call.method, "installApk")) {
            try {
                String filePath = call.argument("filePath");

                if (filePath == null) {
                    result.error("INVALID_PATH", "File path cannot be null", null);
                    return;
                }

                File file = new File(filePath);
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "APK file not found", null);
                    return;
                }

                Context context = this.context;
                Intrinsics.checkNotNull(context);
                // The authority is the app's package name plus ".flutter_downloader.provider", so
                // a provider with that authority must be declared and must cover the file's
                // directory. Otherwise getUriForFile throws, and the catch turns that into
                // INSTALL_ERROR.
                Uri contentUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".flutter_downloader.provider",
                        file
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // setFlags replaces any existing flags. Read permission lets the installer open
                // the content URI, and NEW_TASK lets startActivity run from a context that is not
                // an Activity.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                context.startActivity(intent);
                // Success here means only that the installer screen was launched, not that the
                // installation finished.
                result.success("Installation started");

            } catch (Exception e) {
                result.error("INSTALL_ERROR", e.getMessage(), Log.getStackTraceString(e));
            }
        } else {
            result.notImplemented();
        }
    }
}
