/*
 * Builds a DefaultInstallManager from four providers, one for each collaborator: service client,
 * split info, module-language map and uninstall store.
 */
package app.splitinstall;

import dagger.internal.Provider;

/** Gives the manager that works through the Play Store's split-install service. */
public final class DefaultManagerProvider implements Provider {
    public final Provider clientProvider;
    public final Provider installInfoProvider;
    public final Provider splitMetadataProvider;
    public final Provider uninstallStoreProvider;

    public DefaultManagerProvider(Provider clientProvider, Provider installInfoProvider,
            Provider splitMetadataProvider, Provider uninstallStoreProvider) {
        this.clientProvider = clientProvider;
        this.installInfoProvider = installInfoProvider;
        this.splitMetadataProvider = splitMetadataProvider;
        this.uninstallStoreProvider = uninstallStoreProvider;
    }

    @Override
    public final Object get() {
        // Every get asks each provider again and returns a new manager; a provider giving another
        // type makes the cast throw ClassCastException.
        return new DefaultInstallManager((SplitInstallServiceClient) clientProvider.get(),
                (SplitInstallInfo) installInfoProvider.get(), (ModuleLanguageMap) splitMetadataProvider.get(),
                (ModuleUninstallStore) uninstallStoreProvider.get());
    }
}
