package app.splitinstall;

import internal.Checks;
import internal.ValueProvider;

/**
 * 分割安装管理器提供者
 */
public final class SplitInstallManagerProvider implements ValueProvider {
    public final SplitInstallModule component;
    public final ValueProvider managerProvider;

    public SplitInstallManagerProvider(SplitInstallModule component, ValueProvider managerProvider) {
        this.component = component;
        this.managerProvider = managerProvider;
    }

    @Override
    public final Object get() {
        // The provided value must be a SplitInstallManagerRouter, or the cast throws. The
        // component field plays no part in get().
        SplitInstallManagerRouter manager = (SplitInstallManagerRouter) this.managerProvider.get();
        Checks.checkNotNull(manager);
        return manager;
    }
}
