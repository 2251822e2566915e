package internal;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

/**
 * The Play Store's split-install service as the app calls it: module and language requests go as
 * Bundles, and each answer comes back on the callback.
 */
public interface SplitInstallService {
    void startInstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) throws RemoteException;

    void deferredInstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) throws RemoteException;

    void deferredUninstall(String packageName, List<Bundle> modules, Bundle options, SplitInstallCallback callback) throws RemoteException;

    void deferredLanguageInstall(String packageName, List<Bundle> languages, Bundle options, SplitInstallCallback callback) throws RemoteException;

    void deferredLanguageUninstall(String packageName, List<Bundle> languages, Bundle options, SplitInstallCallback callback) throws RemoteException;

    void getSessionState(String packageName, int sessionId, SplitInstallCallback callback) throws RemoteException;

    void getSessionStates(String packageName, SplitInstallCallback callback) throws RemoteException;

    void cancelInstall(String packageName, int sessionId, SplitInstallCallback callback) throws RemoteException;
}
