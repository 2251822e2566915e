/*
 * Turns the testing directory from the wrapped provider into the result of
 * LocalTestingConfigReader.read.
 */
package app.splitinstall;

import androidx.annotation.Nullable;
import dagger.internal.Provider;
import testing.LocalTestingConfigReader;

import java.io.File;

/**
 * 已验证的文件提供者
 */
public final class ValidatedFileProvider implements Provider {
    public final Provider fileProvider;

    public ValidatedFileProvider(Provider fileProvider) {
        this.fileProvider = fileProvider;
    }

    @Override
    @Nullable
    public final Object get() {
        File file = (File) this.fileProvider.get();
        if (file == null) {
            // A null directory, meaning no testing directory is configured, is passed through as
            // null without reading anything.
            return null;
        }
        return LocalTestingConfigReader.read(file);
    }
}
