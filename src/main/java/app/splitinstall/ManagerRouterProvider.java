package app.splitinstall;

import dagger.internal.Provider;

/**
 * Gives the router over the default manager and the local-testing manager, chosen by whether a
 * local testing dir is configured.
 */
public final class ManagerRouterProvider implements Provider {
    public final Provider defaultManagerProvider;
    public final Provider localTestingManagerProvider;
    public final Provider localTestingDirProvider;

    public ManagerRouterProvider(Provider defaultManagerProvider, Provider localTestingManagerProvider,
            Provider localTestingDirProvider) {
        this.defaultManagerProvider = defaultManagerProvider;
        this.localTestingManagerProvider = localTestingManagerProvider;
        this.localTestingDirProvider = localTestingDirProvider;
    }

    @Override
    public final Object get() {
        return new SplitInstallManagerRouter(defaultManagerProvider::get, localTestingManagerProvider::get,
                localTestingDirProvider::get);
    }
}
