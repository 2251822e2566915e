// Stand-in for the Play Store's split-install service (a host that is not here). It keeps its own
// record of sessions, numbered from 1 for the requested modules and languages, moves each one
// through the install states a step every STEP_MS on the main looper, and reports each state to
// the app in a SplitInstallServiceClient.ACTION_SESSION_UPDATE broadcast. Cancels and queries are
// answered from that record; an unknown session is answered with an error. Tests bind it where the
// client binds, as the device would.
package com.android.vending.splitinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.splitinstall.SplitInstallException;
import app.splitinstall.SplitInstallServiceClient;
import internal.SplitInstallCallback;
import internal.SplitInstallService;
import model.SessionStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each startInstall takes the id sessions.size() + 1, and as no session is ever removed the ids
 * run 1, 2, 3. Its request bundles are split into modules (those with module_name) and languages
 * (all the rest), and the id is answered before the first step is posted. step stops at the first
 * step after cancelInstall has set CANCELED. The four deferred calls only append the requested
 * names to deferred under their kind and answer.
 */
public final class SplitInstallServiceStandIn extends Binder implements SplitInstallService {
    public static final long STEP_MS = 100;
    private static final int[] STEPS = {
        SessionStatus.PENDING, SessionStatus.DOWNLOADING, SessionStatus.DOWNLOADED, SessionStatus.INSTALLING, SessionStatus.INSTALLED
    };

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Bundle> sessions = new LinkedHashMap<>();
    /** What each package asked for deferred: "install", "uninstall", "languageInstall", "languageUninstall". */
    public final Map<String, List<String>> deferred = new LinkedHashMap<>();

    public SplitInstallServiceStandIn(Context context) {
        this.context = context;
    }

    private static ArrayList<String> names(List<Bundle> bundles, String key) {
        ArrayList<String> names = new ArrayList<>();
        for (Bundle bundle : bundles) {
            names.add(bundle.getString(key));
        }
        return names;
    }

    private void report(String packageName, Bundle session, int status) {
        session.putInt("status", status);
        context.sendBroadcast(new Intent(SplitInstallServiceClient.ACTION_SESSION_UPDATE).setPackage(packageName)
                .putExtra("session_state", new Bundle(session)));
    }

    private void step(String packageName, Bundle session, int next) {
        if (session.getInt("status") == SessionStatus.CANCELED) {
            return;
        }
        report(packageName, session, STEPS[next]);
        if (next + 1 < STEPS.length) {
            handler.postDelayed(() -> step(packageName, session, next + 1), STEP_MS);
        }
    }

    @Override
    public synchronized void startInstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) {
        if (modules.isEmpty()) {
            callback.onError(SplitInstallException.INVALID_REQUEST);
            return;
        }
        int sessionId = sessions.size() + 1;
        ArrayList<String> moduleNames = new ArrayList<>();
        ArrayList<String> languages = new ArrayList<>();
        for (Bundle bundle : modules) {
            if (bundle.containsKey("module_name")) {
                moduleNames.add(bundle.getString("module_name"));
            } else {
                languages.add(bundle.getString("language"));
            }
        }
        Bundle session = new Bundle();
        session.putInt("session_id", sessionId);
        session.putInt("status", SessionStatus.UNKNOWN);
        session.putStringArrayList("module_names", moduleNames);
        session.putStringArrayList("languages", languages);
        sessions.put(sessionId, session);
        callback.onStartInstall(sessionId);
        handler.post(() -> step(packageName, session, 0));
    }

    private void defer(String kind, List<String> names) {
        deferred.computeIfAbsent(kind, k -> new ArrayList<>()).addAll(names);
    }

    @Override
    public synchronized void deferredInstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) {
        defer("install", names(modules, "module_name"));
        callback.onDeferredInstall();
    }

    @Override
    public synchronized void deferredUninstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) {
        defer("uninstall", names(modules, "module_name"));
        callback.onDeferredUninstall();
    }

    @Override
    public synchronized void deferredLanguageInstall(String packageName, List<Bundle> languages, Bundle options, SplitInstallCallback callback) {
        defer("languageInstall", names(languages, "language"));
        callback.onDeferredLanguageInstall();
    }

    @Override
    public synchronized void deferredLanguageUninstall(String packageName, List<Bundle> languages, Bundle options, SplitInstallCallback callback) {
        defer("languageUninstall", names(languages, "language"));
        callback.onDeferredLanguageUninstall();
    }

    @Override
    public synchronized void getSessionState(String packageName, int sessionId, SplitInstallCallback callback) {
        Bundle session = sessions.get(sessionId);
        if (session == null) {
            callback.onError(SplitInstallException.SESSION_NOT_FOUND);
        } else {
            callback.onGetSessionState(new Bundle(session));
        }
    }

    @Override
    public synchronized void getSessionStates(String packageName, SplitInstallCallback callback) {
        List<Bundle> states = new ArrayList<>();
        for (Bundle session : sessions.values()) {
            states.add(new Bundle(session));
        }
        callback.onGetSessionStates(states);
    }

    /** A session can be canceled until it is installed. */
    @Override
    public synchronized void cancelInstall(String packageName, int sessionId, SplitInstallCallback callback) {
        Bundle session = sessions.get(sessionId);
        if (session == null) {
            callback.onError(SplitInstallException.SESSION_NOT_FOUND);
        } else if (session.getInt("status") == SessionStatus.INSTALLED || session.getInt("status") == SessionStatus.CANCELED) {
            callback.onError(SplitInstallException.INVALID_REQUEST);
        } else {
            report(packageName, session, SessionStatus.CANCELED);
            callback.onCancelInstall();
        }
    }
}
