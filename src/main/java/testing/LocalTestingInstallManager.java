/*
 * Installs modules and language splits by copying split APKs into a private app directory, looking
 * each one up by name in the map that splitApks yields. Whatever lies in that directory counts as
 * installed. Sessions live only in memory: startInstall reports each status of a session to the
 * listeners before it returns its task, which is already complete. Installed modules and languages
 * are read from the directory on each call, and uninstalls delete files there, so instances built
 * on the same context see the same state.
 */
package testing;

import android.app.Activity;
import android.content.Context;

import app.splitinstall.InstallManager;
import app.splitinstall.InstallRequest;
import app.splitinstall.SessionState;
import app.splitinstall.SplitInstallException;
import app.splitinstall.StateListener;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import dagger.internal.Provider;
import model.SessionStatus;
import tasks.PendingTask;
import tasks.PendingTaskSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * 本地测试管理器：把本地测试目录中的分割 APK 复制到应用私有存储中安装模块，会话在本进程内经过各安装状态
 */
public final class LocalTestingInstallManager implements InstallManager {
    /**
     * Reported in this order for each successful session, so listeners see statuses 1 to 5.
     */
    private static final int[] INSTALL_STEPS = {
        SessionStatus.PENDING, SessionStatus.DOWNLOADING, SessionStatus.DOWNLOADED, SessionStatus.INSTALLING, SessionStatus.INSTALLED
    };

    /** The installed splits: copies of the split APKs, &lt;split&gt;.apk, in the app's private storage. */
    private final File installedSplits;
    private final Provider splitApks;
    /**
     * Copy-on-write lets report call listeners without a lock while others register or unregister.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion order keeps getSessionStates in session id order; every access locks on this map.
     */
    private final Map<Integer, SessionState> sessions = new LinkedHashMap<>();

    public LocalTestingInstallManager(Context context, Provider splitApks) {
        this.installedSplits = context.getDir("local_testing_splits", Context.MODE_PRIVATE);
        this.splitApks = splitApks;
    }

    private static List<String> languageNames(List<Locale> languages) {
        List<String> names = new ArrayList<>();
        for (Locale locale : languages) {
            // Only the language part of a locale is kept, so Locale.FRENCH becomes fr and any
            // country is dropped.
            names.add(locale.getLanguage());
        }
        return names;
    }

    private void report(SessionState state) {
        synchronized (sessions) {
            // A later state for the same id replaces the earlier one, so the map holds each
            // session's latest status.
            sessions.put(state.sessionId(), state);
        }
        // Listeners run synchronously on the caller's thread, after the lock is released.
        for (StateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    /**
     * Returns an already completed task, so listeners added to it run at once.
     */
    private static <T> PendingTask<T> done(T result) {
        PendingTaskSource<T> source = new PendingTaskSource<>();
        source.setResult(result);
        return source.getTask();
    }

    private static <T> PendingTask<T> failed(int errorCode) {
        PendingTaskSource<T> source = new PendingTaskSource<>();
        source.setException(new SplitInstallException(errorCode));
        return source.getTask();
    }

    private PendingTask<Integer> fail(int sessionId, List<String> modules, List<String> languages, int errorCode) {
        // A failure is recorded as a FAILED session carrying the error code, so getSessionState
        // and the listeners see it too.
        report(new SessionState(sessionId, SessionStatus.FAILED, errorCode, modules, languages, null));
        return failed(errorCode);
    }

    /**
     * Copies each requested module's split APK, and the language splits (&lt;module&gt;.config.&lt;lang&gt;) of the
     * requested languages lying in the local testing dir for the requested and installed modules, into the app's
     * storage; a missing module or a failed copy fails the session.
     */
    @Override
    public PendingTask<Integer> startInstall(InstallRequest request) {
        List<String> modules = request.getModuleNames();
        List<String> languages = languageNames(request.getLanguages());
        // An empty request fails without taking a session id or reporting any state.
        if (modules.isEmpty() && languages.isEmpty()) {
            return failed(SplitInstallException.INVALID_REQUEST);
        }
        int sessionId;
        synchronized (sessions) {
            // Ids run 1, 2, 3 in start order because no session is removed from the map; failed
            // sessions take an id too.
            sessionId = sessions.size() + 1;
        }
        Map<String, File> apks = (Map<String, File>) splitApks.get();
        List<File> copies = new ArrayList<>();
        for (String module : modules) {
            // Every module must be in the map before anything is copied; a null map fails any
            // module request but lets a language-only request through with nothing to copy.
            if (apks == null || !apks.containsKey(module)) {
                return fail(sessionId, modules, languages, SplitInstallException.MODULE_UNAVAILABLE);
            }
            copies.add(apks.get(module));
        }
        // Language splits are also sought for modules installed earlier; getInstalledModules
        // builds a fresh set, so adding to it changes no shared set.
        Set<String> languageModules = getInstalledModules();
        languageModules.addAll(modules);
        for (String language : languages) {
            for (String module : languageModules) {
                // For module maps and language fr the key is maps.config.fr; a language without
                // such a split is skipped, so asking for fr and de with only the fr split copies
                // just that one.
                File split = apks == null ? null : apks.get(module + ".config." + language);
                if (split != null) {
                    copies.add(split);
                }
            }
        }
        try {
            for (File apk : copies) {
                // The copy keeps the source file's name and overwrites an earlier copy; files
                // copied before an IOException stay in place.
                Files.copy(apk.toPath(), new File(installedSplits, apk.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            return fail(sessionId, modules, languages, SplitInstallException.INTERNAL_ERROR);
        }
        // States are reported only after every copy has succeeded, and all of them before the task
        // is returned.
        for (int status : INSTALL_STEPS) {
            report(new SessionState(sessionId, status, 0, modules, languages, null));
        }
        return done(sessionId);
    }

    private PendingTask<Void> deferred(InstallRequest request) {
        PendingTask<Integer> install = startInstall(request);
        // This relies on startInstall returning a completed task whose exception comes from
        // failed, a SplitInstallException; the deferred call still creates and reports a session.
        return install.isSuccessful() ? done(null) : failed(((SplitInstallException) install.getException()).getErrorCode());
    }

    /** Deletes the installed splits that the test names. */
    private PendingTask<Void> uninstall(Predicate<String> test) {
        for (Map.Entry<String, File> split : LocalTestingConfigReader.read(installedSplits).entrySet()) {
            // The key is the file name without .apk, e.g. maps.config.fr for maps.config.fr.apk.
            if (test.test(split.getKey())) {
                split.getValue().delete();
            }
        }
        return done(null);
    }

    @Override
    public PendingTask<Void> deferredInstall(List<String> moduleNames) {
        return deferred(new InstallRequest(moduleNames, new ArrayList<>()));
    }

    /** Removes the modules and their language splits. */
    @Override
    public PendingTask<Void> deferredUninstall(List<String> moduleNames) {
        // Splitting on .config. leaves the module part: maps.config.fr and maps both yield maps,
        // so a module and its language splits are removed together.
        return uninstall(split -> moduleNames.contains(split.split("\\.config\\.")[0]));
    }

    @Override
    public PendingTask<Void> deferredLanguageInstall(List<Locale> languages) {
        return deferred(new InstallRequest(new ArrayList<>(), languages));
    }

    @Override
    public PendingTask<Void> deferredLanguageUninstall(List<Locale> languages) {
        // Matches any split that ends in .config. plus a requested language, whatever its module.
        return uninstall(split -> languageNames(languages).stream().anyMatch(language -> split.endsWith(".config." + language)));
    }

    @Override
    public PendingTask<SessionState> getSessionState(int sessionId) {
        synchronized (sessions) {
            SessionState state = sessions.get(sessionId);
            return state == null ? failed(SplitInstallException.SESSION_NOT_FOUND) : done(state);
        }
    }

    @Override
    public PendingTask<List<SessionState>> getSessionStates() {
        synchronized (sessions) {
            // A copy is returned, so later reports do not change the caller's list.
            return done(new ArrayList<>(sessions.values()));
        }
    }

    /** Sessions here finish as they start, so only an unknown or a finished session can be named. */
    @Override
    public PendingTask<Void> cancelInstall(int sessionId) {
        synchronized (sessions) {
            // A known session gives INVALID_REQUEST and an unknown one SESSION_NOT_FOUND; no
            // session is canceled.
            return failed(sessions.containsKey(sessionId) ? SplitInstallException.INVALID_REQUEST : SplitInstallException.SESSION_NOT_FOUND);
        }
    }

    /** The modules whose splits lie in the app's storage. */
    @Override
    public Set<String> getInstalledModules() {
        Set<String> modules = new HashSet<>();
        for (String split : LocalTestingConfigReader.read(installedSplits).keySet()) {
            // Language splits are left out; the set is rebuilt on every call from the directory as
            // it is now.
            if (!split.contains(".config.")) {
                modules.add(split);
            }
        }
        return modules;
    }

    /** The languages of the language splits lying in the app's storage. */
    @Override
    public Set<String> getInstalledLanguages() {
        Set<String> languages = new HashSet<>();
        for (String split : LocalTestingConfigReader.read(installedSplits).keySet()) {
            int at = split.indexOf(".config.");
            // The at > 0 check needs a module before .config.; for maps.config.fr, at is 4 and the
            // language starts at 12, giving fr.
            if (at > 0) {
                languages.add(split.substring(at + ".config.".length()));
            }
        }
        return languages;
    }

    @Override
    public void registerListener(StateListener listener) {
        // Adding the same listener twice makes it run twice for each state; remove drops one
        // occurrence.
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Local sessions never wait for the user's confirmation. */
    @Override
    public boolean startConfirmationDialogForResult(SessionState state, Activity activity, int requestCode) {
        return false;
    }

    @Override
    public boolean startConfirmationDialogWithStarter(SessionState state, IntentSenderForResultStarter starter, int requestCode) {
        // The starter is never called here.
        return false;
    }
}
