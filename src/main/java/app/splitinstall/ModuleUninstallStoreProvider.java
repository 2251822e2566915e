/*
 * Each get() builds a new ModuleUninstallStore from the Context given by AppContextProvider.
 * SplitInstallComponent wraps this provider in DoubleCheck, so one component keeps a single store.
 */
package app.splitinstall;

import android.content.Context;

import dagger.internal.Provider;

/**
 * 模块卸载存储提供者
 */
public final class ModuleUninstallStoreProvider implements Provider {
    public final Provider contextProvider;

    public ModuleUninstallStoreProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context context = ((AppContextProvider) this.contextProvider).getContext();
        return new ModuleUninstallStore(context);
    }
}
