/*
 * Requests deferred removal of modules through the remote split-install service. execute() gets
 * the service from the client's connection, converts the module names with toModuleBundles, and
 * calls deferredUninstall with the package name and default options. A DeferredUninstallCallback
 * holding the client and taskCallback settles the result when the service replies.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

import java.util.List;

/**
 * 延迟卸载异步任务，用于执行分割模块卸载
 * <p>
 * 继承 RemoteTask，在异步任务中启动延迟卸载会话
 *
 */
public final class DeferredUninstallTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 要卸载的模块名称集合
     */
    public final List moduleNames;
    /**
     * 任务回调，用于返回卸载结果
     */
    public final PendingTaskSource taskCallback;

    public DeferredUninstallTask(SplitInstallServiceClient sessionStore,
                                 PendingTaskSource taskSource,
                                 List moduleNames,
                                 PendingTaskSource taskCallback) {
        // RemoteTask receives taskSource; taskCallback is stored for the error path and for the
        // callback.
        super(taskSource);
        this.sessionStore = sessionStore;
        this.moduleNames = moduleNames;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行延迟卸载任务
     * <p>
     * 通过远程服务启动模块的延迟卸载会话
     */
    @Override
    public final void execute() {
        // A RemoteException is logged together with the module list and then wrapped as a
        // RuntimeException on taskCallback, which ends the task in failure.
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务提交延迟卸载
            service.deferredUninstall(SplitInstallServiceClient.getPackageName(this.sessionStore),
                    SplitInstallServiceClient.toModuleBundles(this.moduleNames),
                    SplitInstallServiceClient.defaultOptions(),
                    new DeferredUninstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "deferredUninstall(%s)", this.moduleNames);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
