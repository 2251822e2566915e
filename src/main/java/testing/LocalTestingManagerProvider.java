package testing;

import app.splitinstall.ModuleLanguageMap;
import internal.ValueProvider;

/** Gives the manager that installs splits from the local testing dir. */
public final class LocalTestingManagerProvider implements ValueProvider {
    public final ValueProvider contextProvider;
    public final ValueProvider localTestingDirProvider;
    public final ValueProvider splitMetadataProvider;
    public final ValueProvider validatedFileProvider;

    public LocalTestingManagerProvider(ValueProvider contextProvider, ValueProvider localTestingDirProvider,
            ValueProvider splitMetadataProvider, ValueProvider validatedFileProvider) {
        this.contextProvider = contextProvider;
        this.localTestingDirProvider = localTestingDirProvider;
        this.splitMetadataProvider = splitMetadataProvider;
        this.validatedFileProvider = validatedFileProvider;
    }

    @Override
    public Object get() {
        return new LocalTestingInstallManager((ModuleLanguageMap) splitMetadataProvider.get(), validatedFileProvider);
    }
}
