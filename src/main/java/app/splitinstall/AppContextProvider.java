package app.splitinstall;

import android.content.Context;

import internal.Checks;
import internal.ValueProvider;

/**
 * 应用级别 Context 提供者
 */
public final class AppContextProvider implements ValueProvider {
    public final SplitInstallModule component;

    public AppContextProvider(SplitInstallModule component) {
        this.component = component;
    }

    /**
     * Each call asks the module again for the Context and passes it through Checks.checkNotNull;
     * get() below does the same lookup.
     */
    public final Context getContext() {
        Context context = component.provideContext();
        Checks.checkNotNull(context);
        return context;
    }

    /**
     * Same result as getContext(), typed as Object to satisfy ValueProvider.
     */
    @Override
    public final Object get() {
        Context context = component.provideContext();
        Checks.checkNotNull(context);
        return context;
    }
}
