/*
 * Each get() creates a new SplitInstallServiceClient from the application Context and that
 * Context's own package name. Wrapping this provider in DoubleCheck in SplitInstallComponent keeps
 * one client per component.
 */
package app.splitinstall;

import android.content.Context;

import dagger.internal.Provider;

/**
 * 远程服务客户端提供者
 */
public final class SessionStorageProvider implements Provider {
    public final Provider contextProvider;

    public SessionStorageProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context context = ((AppContextProvider) this.contextProvider).getContext();
        return new SplitInstallServiceClient(context, context.getPackageName());
    }
}
