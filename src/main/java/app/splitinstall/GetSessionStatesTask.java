/*
 * Asks the remote split-install service for every session of this app's package. execute() gets
 * the service from the client's connection and passes the package name together with a
 * GetSessionStatesCallback. That callback holds the client and taskCallback and delivers the list
 * when the service answers.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

/**
 * 获取会话状态异步任务，用于获取所有会话的安装状态
 * <p>
 * 继承 RemoteTask，在异步任务中查询所有会话状态
 *
 */
public final class GetSessionStatesTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 任务回调，用于返回查询结果
     */
    public final PendingTaskSource taskCallback;

    public GetSessionStatesTask(SplitInstallServiceClient sessionStore,
                                PendingTaskSource taskSource,
                                PendingTaskSource taskCallback) {
        super(taskSource);
        this.sessionStore = sessionStore;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行获取会话状态任务
     * <p>
     * 通过远程服务查询指定包名的所有会话状态
     */
    @Override
    public final void execute() {
        // On RemoteException the failure is logged without arguments and set on taskCallback as a
        // RuntimeException.
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务获取会话状态
            service.getSessionStates(SplitInstallServiceClient.getPackageName(this.sessionStore),
                    new GetSessionStatesCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "getSessionStates");

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
