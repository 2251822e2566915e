package testing;

import app.splitinstall.AppContextProvider;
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
        // The split APKs come through validatedFileProvider, which reads the local testing dir on each call.
        return new LocalTestingInstallManager(((AppContextProvider) contextProvider).getContext(), validatedFileProvider);
    }
}
