/*
 * Sends one deferred module install request to the remote split-install service. execute() takes
 * the service from the client's connection, turns the module names into bundles with
 * toModuleBundles, and adds the client's package name and default options. The result arrives
 * later through a DeferredInstallCallback built from the same client and taskCallback. Only a
 * RemoteException raised during the call fails taskCallback here.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

import java.util.List;

/**
 * 延迟安装异步任务，用于执行分割模块延迟安装
 * <p>
 * 继承 RemoteTask，在异步任务中启动延迟安装会话
 *
 */
public final class DeferredInstallTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 要安装的模块名称集合
     */
    public final List moduleNames;
    /**
     * 任务回调，用于返回安装结果
     */
    public final PendingTaskSource taskCallback;

    public DeferredInstallTask(SplitInstallServiceClient sessionStore,
                               PendingTaskSource taskSource,
                               List moduleNames,
                               PendingTaskSource taskCallback) {
        // taskSource goes to RemoteTask, while taskCallback is kept apart and is the source
        // completed on error or by the callback.
        super(taskSource);
        this.sessionStore = sessionStore;
        this.moduleNames = moduleNames;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行延迟安装任务
     * <p>
     * 通过远程服务启动模块的延迟安装会话
     */
    @Override
    public final void execute() {
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务提交延迟安装
            service.deferredInstall(SplitInstallServiceClient.getPackageName(this.sessionStore),
                    SplitInstallServiceClient.toModuleBundles(this.moduleNames),
                    SplitInstallServiceClient.defaultOptions(),
                    new DeferredInstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "deferredInstall(%s)", this.moduleNames);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
