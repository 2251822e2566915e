package app.splitinstall;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * 应用级别 Context 提供者
 */
public final class AppContextProvider implements Provider {
    public final SplitInstallModule component;

    public AppContextProvider(SplitInstallModule component) {
        this.component = component;
    }

    /**
     * Each call asks the module again for the Context and passes it through Preconditions.checkNotNull;
     * get() below does the same lookup.
     */
    public final Context getContext() {
        Context context = component.provideContext();
        Preconditions.checkNotNull(context);
        return context;
    }

    /**
     * Same result as getContext(), typed as Object to satisfy Provider.
     */
    @Override
    public final Object get() {
        Context context = component.provideContext();
        Preconditions.checkNotNull(context);
        return context;
    }
}
