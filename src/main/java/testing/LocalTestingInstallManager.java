package testing;

import android.app.Activity;

import app.splitinstall.InstallManager;
import app.splitinstall.InstallRequest;
import app.splitinstall.ModuleLanguageMap;
import app.splitinstall.SessionState;
import app.splitinstall.SplitInstallException;
import app.splitinstall.StateListener;
import common.IntentSenderStarter;
import internal.ValueProvider;
import model.SessionStatus;
import tasks.PendingTask;
import tasks.PendingTaskSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本地测试管理器：从本地测试目录中的分割 APK 安装模块，会话在本进程内经过各安装状态
 */
public final class LocalTestingInstallManager implements InstallManager {
    private static final int[] INSTALL_STEPS = {
        SessionStatus.PENDING, SessionStatus.DOWNLOADING, SessionStatus.DOWNLOADED, SessionStatus.INSTALLING, SessionStatus.INSTALLED
    };

    private final ModuleLanguageMap splitMetadata;
    private final ValueProvider splitApks;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, SessionState> sessions = new LinkedHashMap<>();
    private final Set<String> installedModules = new HashSet<>();
    private final Set<String> installedLanguages = new HashSet<>();

    public LocalTestingInstallManager(ModuleLanguageMap splitMetadata, ValueProvider splitApks) {
        this.splitMetadata = splitMetadata;
        this.splitApks = splitApks;
    }

    private static List<String> languageNames(List<Locale> languages) {
        List<String> names = new ArrayList<>();
        for (Locale locale : languages) {
            names.add(locale.getLanguage());
        }
        return names;
    }

    private void report(SessionState state) {
        synchronized (sessions) {
            sessions.put(state.sessionId(), state);
        }
        for (StateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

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

    /** Installs each module whose split APK lies in the local testing dir; any missing fails the session. */
    @Override
    public PendingTask<Integer> startInstall(InstallRequest request) {
        List<String> modules = request.getModuleNames();
        List<String> languages = languageNames(request.getLanguages());
        if (modules.isEmpty() && languages.isEmpty()) {
            return failed(SplitInstallException.INVALID_REQUEST);
        }
        int sessionId;
        synchronized (sessions) {
            sessionId = sessions.size() + 1;
        }
        Map<String, File> apks = (Map<String, File>) splitApks.get();
        for (String module : modules) {
            if (apks == null || !apks.containsKey(module)) {
                report(new SessionState(sessionId, SessionStatus.FAILED, SplitInstallException.MODULE_UNAVAILABLE, modules, languages, null));
                return failed(SplitInstallException.MODULE_UNAVAILABLE);
            }
        }
        for (int status : INSTALL_STEPS) {
            report(new SessionState(sessionId, status, 0, modules, languages, null));
        }
        installedModules.addAll(modules);
        installedLanguages.addAll(languages);
        return done(sessionId);
    }

    @Override
    public PendingTask<Void> deferredInstall(List<String> moduleNames) {
        PendingTask<Integer> install = startInstall(new InstallRequest(moduleNames, new ArrayList<>()));
        return install.isSuccessful() ? done(null) : failed(((SplitInstallException) install.getException()).getErrorCode());
    }

    @Override
    public PendingTask<Void> deferredUninstall(List<String> moduleNames) {
        installedModules.removeAll(moduleNames);
        return done(null);
    }

    @Override
    public PendingTask<Void> deferredLanguageInstall(List<Locale> languages) {
        installedLanguages.addAll(languageNames(languages));
        return done(null);
    }

    @Override
    public PendingTask<Void> deferredLanguageUninstall(List<Locale> languages) {
        installedLanguages.removeAll(languageNames(languages));
        return done(null);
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
            return done(new ArrayList<>(sessions.values()));
        }
    }

    /** Sessions here finish as they start, so only an unknown or a finished session can be named. */
    @Override
    public PendingTask<Void> cancelInstall(int sessionId) {
        synchronized (sessions) {
            return failed(sessions.containsKey(sessionId) ? SplitInstallException.INVALID_REQUEST : SplitInstallException.SESSION_NOT_FOUND);
        }
    }

    @Override
    public Set<String> getInstalledModules() {
        return new HashSet<>(installedModules);
    }

    /** Languages installed here and those of the installed modules' language splits. */
    @Override
    public Set<String> getInstalledLanguages() {
        Set<String> languages = new HashSet<>(installedLanguages);
        for (Object moduleLanguages : splitMetadata.getLanguagesFor(installedModules).values()) {
            languages.addAll((Set<String>) moduleLanguages);
        }
        return languages;
    }

    @Override
    public void registerListener(StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(StateListener listener) {
        registerListener(listener);
    }

    @Override
    public void removeListener(StateListener listener) {
        unregisterListener(listener);
    }

    /** Local sessions never wait for the user's confirmation. */
    @Override
    public boolean startConfirmationDialogForResult(SessionState state, Activity activity, int requestCode) {
        return false;
    }

    @Override
    public boolean startConfirmationDialogWithStarter(SessionState state, IntentSenderStarter starter, int requestCode) {
        return false;
    }
}
