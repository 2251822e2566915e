package app.splitinstall;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * 分割安装信息提供者
 */
public final class SplitInstallInfoProvider implements Provider {
    public final SplitInstallModule component;

    public SplitInstallInfoProvider(SplitInstallModule component) {
        this.component = component;
    }

    @Override
    public final Object get() {
        // The module must supply a non-null SplitInstallInfo; Preconditions.checkNotNull is applied on
        // every call.
        SplitInstallInfo splitInstallInfo = this.component.provideSplitInstallInfo();
        Preconditions.checkNotNull(splitInstallInfo);
        return splitInstallInfo;
    }
}
