package app.splitinstall;

import internal.Checks;
import internal.ValueProvider;

/**
 * 分割安装信息提供者
 */
public final class SplitInstallInfoProvider implements ValueProvider {
    public final SplitInstallModule component;

    public SplitInstallInfoProvider(SplitInstallModule component) {
        this.component = component;
    }

    @Override
    public final Object get() {
        // The module must supply a non-null SplitInstallInfo; Checks.checkNotNull is applied on
        // every call.
        SplitInstallInfo splitInstallInfo = this.component.provideSplitInstallInfo();
        Checks.checkNotNull(splitInstallInfo);
        return splitInstallInfo;
    }
}
