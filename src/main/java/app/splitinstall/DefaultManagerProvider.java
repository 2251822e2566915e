package app.splitinstall;

import internal.ValueProvider;

/** Gives the manager that works through the Play Store's split-install service. */
public final class DefaultManagerProvider implements ValueProvider {
    public final ValueProvider clientProvider;
    public final ValueProvider installInfoProvider;
    public final ValueProvider splitMetadataProvider;
    public final ValueProvider uninstallStoreProvider;

    public DefaultManagerProvider(ValueProvider clientProvider, ValueProvider installInfoProvider,
            ValueProvider splitMetadataProvider, ValueProvider uninstallStoreProvider) {
        this.clientProvider = clientProvider;
        this.installInfoProvider = installInfoProvider;
        this.splitMetadataProvider = splitMetadataProvider;
        this.uninstallStoreProvider = uninstallStoreProvider;
    }

    @Override
    public final Object get() {
        return new DefaultInstallManager((SplitInstallServiceClient) clientProvider.get(),
                (SplitInstallInfo) installInfoProvider.get(), (ModuleLanguageMap) splitMetadataProvider.get(),
                (ModuleUninstallStore) uninstallStoreProvider.get());
    }
}
