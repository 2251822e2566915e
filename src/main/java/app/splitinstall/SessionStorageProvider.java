package app.splitinstall;

import android.content.Context;

import internal.ValueProvider;

/**
 * 远程服务客户端提供者
 */
public final class SessionStorageProvider implements ValueProvider {
    public final ValueProvider contextProvider;

    public SessionStorageProvider(ValueProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        // The injected provider must be an AppContextProvider, or this cast throws
        // ClassCastException.
        Context context = ((AppContextProvider) this.contextProvider).getContext();
        return new SplitInstallServiceClient(context, context.getPackageName());
    }
}
