package testing;

import app.splitinstall.AppContextProvider;
import dagger.internal.Provider;

/** Gives the manager that installs splits from the local testing dir. */
public final class LocalTestingManagerProvider implements Provider {
    public final Provider contextProvider;
    public final Provider localTestingDirProvider;
    public final Provider splitMetadataProvider;
    public final Provider validatedFileProvider;

    public LocalTestingManagerProvider(Provider contextProvider, Provider localTestingDirProvider,
            Provider splitMetadataProvider, Provider validatedFileProvider) {
        this.contextProvider = contextProvider;
        this.localTestingDirProvider = localTestingDirProvider;
        this.splitMetadataProvider = splitMetadataProvider;
        this.validatedFileProvider = validatedFileProvider;
    }

    @Override
    public Object get() {
        // The split APKs come through validatedFileProvider, which reads the local testing dir on each call.
        return new LocalTestingInstallManager(((AppContextProvider) contextProvider).getContext(), validatedFileProvider);
    }
}
