/*
 * Asks the remote split-install service for the state of one session. execute() looks up the
 * service through the client's connection and calls getSessionState with the client's package name
 * and the session ID. A GetSessionStateCallback holding the client and taskCallback delivers the
 * state later. A RemoteException instead fails taskCallback right away.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

/**
 * 获取会话状态异步任务，用于获取特定会话的安装状态
 * <p>
 * 继承 RemoteTask，在异步任务中查询会话状态
 *
 */
public final class GetSessionStateTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;

    /**
     * 要查询的会话ID
     */
    public final int sessionId;
    /**
     * 任务回调，用于返回查询结果
     */
    public final PendingTaskSource taskCallback;

    /**
     * sessionId is passed to the service unchanged and formatted with %d in the error log. For
     * example, a failure for session 7 logs getSessionState(7).
     */
    public GetSessionStateTask(SplitInstallServiceClient sessionStore,
                               PendingTaskSource taskSource,
                               int sessionId,
                               PendingTaskSource taskCallback) {
        super(taskSource);
        this.sessionStore = sessionStore;
        this.sessionId = sessionId;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行获取会话状态任务
     * <p>
     * 通过远程服务查询特定会话ID的状态
     */
    @Override
    public final void execute() {
        // Once wrapped in a RuntimeException, a RemoteException becomes the failure of
        // taskCallback rather than propagating from execute().
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务获取会话状态
            service.getSessionState(SplitInstallServiceClient.getPackageName(this.sessionStore), this.sessionId,
                    new GetSessionStateCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "getSessionState(%d)", this.sessionId);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
