/*
 * Connects the app to the Play Store's split-install service and runs remote tasks against it. run
 * passes a task straight on when the connection holds a service; otherwise it queues the task and
 * starts one bind, and onServiceConnected drains the queue in order. The waiting list is both the
 * queue and the lock guarding the service reference and the binding flag. Static helpers turn
 * module and language names into the Bundles the service takes.
 */
package app.splitinstall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import internal.RemoteTask;
import internal.SplitInstallService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Binds the Play Store's split-install service and runs the remote tasks once it is bound; the
 * service reports session states to the app in ACTION_SESSION_UPDATE broadcasts.
 */
public final class SplitInstallServiceClient {
    public static final String ACTION_BIND = "com.android.vending.splitinstall.BIND_SPLIT_INSTALL_SERVICE";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ACTION_SESSION_UPDATE = "app.splitinstall.SESSION_UPDATE";
    private static final Logger LOGGER = new Logger();

    public final Context context;
    public final String packageName;
    public final Connection serviceConnection = new Connection();
    private final List<RemoteTask> waiting = new ArrayList<>();
    private boolean binding;

    public SplitInstallServiceClient(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /** Runs the task now if the service is bound, else once it is. */
    public void run(RemoteTask task) {
        // The check and the enqueue share the lock that onServiceConnected takes, so a task cannot
        // slip in after the queue has been drained and stay there.
        synchronized (waiting) {
            if (serviceConnection.service == null) {
                waiting.add(task);
                // Only the first queued task starts a bind; tasks that arrive while it is pending
                // just wait.
                if (!binding) {
                    binding = context.bindService(new Intent(ACTION_BIND).setPackage(STORE_PACKAGE), serviceConnection,
                            Context.BIND_AUTO_CREATE);
                    // If bindService refuses, every queued task fails with IllegalStateException
                    // and binding stays false, so the next run tries to bind again.
                    if (!binding) {
                        for (RemoteTask failed : waiting) {
                            failed.taskSource.setException(new IllegalStateException("Split-install service not found"));
                        }
                        waiting.clear();
                    }
                }
                return;
            }
        }
        // Runs outside the lock so a slow remote call does not block other callers.
        task.run();
    }

    public final class Connection implements ServiceConnection {
        /**
         * Volatile, since getService reads it without the lock.
         */
        private volatile SplitInstallService service;

        public SplitInstallService getService() {
            return service;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<RemoteTask> ready;
            synchronized (waiting) {
                service = (SplitInstallService) binder;
                // Copied out under the lock and run after it is released, in the order they were
                // queued.
                ready = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (RemoteTask task : ready) {
                task.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (waiting) {
                // Clearing binding lets the next run call bindService again.
                service = null;
                binding = false;
            }
        }
    }

    public static String getPackageName(SplitInstallServiceClient client) {
        return client.packageName;
    }

    public static List<Bundle> toModuleBundles(Collection<String> moduleNames) {
        List<Bundle> bundles = new ArrayList<>();
        for (String name : moduleNames) {
            Bundle bundle = new Bundle();
            bundle.putString("module_name", name);
            bundles.add(bundle);
        }
        return bundles;
    }

    public static List<Bundle> toLanguageBundles(Collection<?> languages) {
        List<Bundle> bundles = new ArrayList<>();
        for (Object language : languages) {
            Bundle bundle = new Bundle();
            // A Locale gives only its language code, so Locale("fr", "CA") becomes fr; anything
            // else is cast to String.
            bundle.putString("language", language instanceof Locale ? ((Locale) language).getLanguage() : (String) language);
            bundles.add(bundle);
        }
        return bundles;
    }

    public static Bundle defaultOptions() {
        return new Bundle();
    }

    public static Logger logger() {
        return LOGGER;
    }

    public static final class Logger {
        public void error(Throwable error, String format, Object... args) {
            // Formats with Locale.US so numbers such as session ids print the same whatever the
            // device locale.
            Log.e("SplitInstallService", String.format(Locale.US, format, args), error);
        }
    }
}
