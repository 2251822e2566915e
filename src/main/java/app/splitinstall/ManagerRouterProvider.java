package app.splitinstall;

import internal.ValueProvider;

/**
 * Gives the router over the default manager and the local-testing manager, chosen by whether a
 * local testing dir is configured.
 */
public final class ManagerRouterProvider implements ValueProvider {
    public final ValueProvider defaultManagerProvider;
    public final ValueProvider localTestingManagerProvider;
    public final ValueProvider localTestingDirProvider;

    public ManagerRouterProvider(ValueProvider defaultManagerProvider, ValueProvider localTestingManagerProvider,
            ValueProvider localTestingDirProvider) {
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
