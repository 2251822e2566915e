package app.splitinstall;

import android.content.Context;

/** What the caller hands the builder: the app's context and its installed splits. */
public final class SplitInstallModule {
    private final Context context;

    public SplitInstallModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context provideContext() {
        return context;
    }

    public SplitInstallInfo provideSplitInstallInfo() {
        return new SplitInstallInfo(context);
    }
}
