/*
 * Holds the SplitInstallModule that backs the Context and SplitInstallInfo providers and turns it
 * into a SplitInstallComponent.
 */
package app.splitinstall;

import dagger.internal.Preconditions;

/**
 * 分割安装组件构建器
 */
public final class SplitInstallComponentBuilder {
    public SplitInstallModule component;

    public SplitInstallComponentBuilder(BuilderAccess access) {
    }

    public SplitInstallComponentBuilder() {
    }

    /**
     * Calling setComponent again replaces the module; build() uses only the last one set.
     */
    public final SplitInstallComponentBuilder setComponent(SplitInstallModule component) {
        this.component = component;
        return this;
    }

    public final InstallComponent build() {
        // setComponent must be called before build(), because Preconditions.checkBuilderRequirement
        // validates that it was set.
        Preconditions.checkBuilderRequirement(this.component, SplitInstallModule.class);
        return new SplitInstallComponent(this.component, null);
    }
}
