/*
 * Finds an optional local testing directory from the app's manifest meta-data. It gets the Context
 * from AppContextProvider and reads the string under local_testing_dir. When that string is
 * present, it returns a File with that name inside the app's external files directory; every other
 * path returns null.
 */
package app.splitinstall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import androidx.annotation.Nullable;
import dagger.internal.Provider;

import java.io.File;

/**
 * 本地测试目录提供者
 * <p>
 * 从应用的 Manifest meta-data 中读取本地测试目录配置
 *
 */
public final class LocalTestingDirProvider implements Provider {
    public final Provider contextProvider;

    public LocalTestingDirProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Nullable
    @Override
    public final Object get() {
        // The cast requires contextProvider to be an AppContextProvider; any other Provider type
        // fails with ClassCastException.
        Context context = ((AppContextProvider) this.contextProvider).getContext();

        String testingDirName;
        try {
            // 读取 Manifest meta-data
            BaseBundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // With no meta-data, or no local_testing_dir key, there is no testing directory and the
            // result is null.
            if (metaData == null) {
                return null;
            }
            testingDirName = metaData.getString("local_testing_dir");
        } catch (PackageManager.NameNotFoundException ignored) {
            // If the package manager cannot find this package's own info, the result is also null
            // rather than an exception.
            return null;
        }

        // 如果配置了本地测试目录
        if (testingDirName != null) {
            File externalFilesDir = context.getExternalFilesDir(null);
            // For example, a value of "tests" becomes <external files dir>/tests. If
            // getExternalFilesDir returns null, File uses the name alone.
            return new File(externalFilesDir, testingDirName);
        }

        return null;
    }
}
