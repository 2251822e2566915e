package app.splitinstall;

import internal.Checks;

/**
 * 分割安装组件构建器
 */
public final class SplitInstallComponentBuilder {
    public SplitInstallModule component;

    /**
     * The BuilderAccess argument is ignored.
     */
    public SplitInstallComponentBuilder(BuilderAccess access) {
    }

    public SplitInstallComponentBuilder() {
    }

    public final SplitInstallComponentBuilder setComponent(SplitInstallModule component) {
        this.component = component;
        return this;
    }

    public final InstallComponent build() {
        // setComponent must be called before build(), because Checks.checkBuilderRequirement
        // validates that it was set.
        Checks.checkBuilderRequirement(this.component, SplitInstallModule.class);
        return new SplitInstallComponent(this.component, null);
    }
}
