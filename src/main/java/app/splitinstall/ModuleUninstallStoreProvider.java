package app.splitinstall;

import android.content.Context;

import internal.ValueProvider;

/**
 * 模块卸载存储提供者
 */
public final class ModuleUninstallStoreProvider implements ValueProvider {
    public final ValueProvider contextProvider;

    public ModuleUninstallStoreProvider(ValueProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context context = ((AppContextProvider) this.contextProvider).getContext();
        // Returns a new store on each call. All stores share one preferences file and the
        // class-level lock.
        return new ModuleUninstallStore(context);
    }
}
