/*
 * Hands out the manager router from the wrapped provider, cast to SplitInstallManagerRouter and
 * checked with Preconditions.checkNotNull.
 */
package app.splitinstall;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * 分割安装管理器提供者
 */
public final class SplitInstallManagerProvider implements Provider {
    public final SplitInstallModule component;
    public final Provider managerProvider;

    public SplitInstallManagerProvider(SplitInstallModule component, Provider managerProvider) {
        this.component = component;
        this.managerProvider = managerProvider;
    }

    @Override
    public final Object get() {
        // If the wrapped provider returns any other type, this line fails with ClassCastException
        // before the null check runs.
        SplitInstallManagerRouter manager = (SplitInstallManagerRouter) this.managerProvider.get();
        Preconditions.checkNotNull(manager);
        return manager;
    }
}
