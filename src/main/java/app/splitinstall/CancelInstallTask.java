/*
 * Asks the bound split-install service to cancel one session by id, under the client's package
 * name, and routes the outcome to a pending task.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

/**
 * 取消安装异步任务，用于取消一个安装会话
 */
public final class CancelInstallTask extends RemoteTask {
    public final SplitInstallServiceClient sessionStore;
    public final int sessionId;
    public final PendingTaskSource taskCallback;

    public CancelInstallTask(SplitInstallServiceClient sessionStore, PendingTaskSource taskSource, int sessionId,
            PendingTaskSource taskCallback) {
        super(taskSource);
        this.sessionStore = sessionStore;
        this.sessionId = sessionId;
        this.taskCallback = taskCallback;
    }

    @Override
    public final void execute() {
        try {
            // Reads the service held by the client's connection; SplitInstallServiceClient.run
            // queues tasks until the connection holds a service.
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();
            service.cancelInstall(SplitInstallServiceClient.getPackageName(this.sessionStore), this.sessionId,
                    new CancelInstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // A failed remote call is logged with the session id and fails the pending task,
            // wrapped in a RuntimeException.
            SplitInstallServiceClient.logger().error(ex, "cancelInstall(%d)", this.sessionId);
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
