/*
 * Requests deferred removal of languages through the remote split-install service. execute()
 * fetches the service from the client's connection, builds language bundles from the names, and
 * passes them with the package name and default options. A DeferredLanguageUninstallCallback
 * receives the client and taskCallback so it can settle the task when the service answers.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

import java.util.List;

/**
 * 延迟语言卸载异步任务，用于执行分割模块语言延迟卸载
 * <p>
 * 继承 RemoteTask，在异步任务中启动延迟语言卸载会话
 *
 */
public final class DeferredLanguageUninstallTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 要卸载的语言名称列表
     */
    public final List languageNames;
    /**
     * 任务回调，用于返回卸载结果
     */
    public final PendingTaskSource taskCallback;

    public DeferredLanguageUninstallTask(SplitInstallServiceClient sessionStore,
                                         PendingTaskSource taskSource,
                                         List languageNames,
                                         PendingTaskSource taskCallback) {
        // taskSource is handed to RemoteTask; taskCallback is kept here because both the catch
        // block and the callback complete it.
        super(taskSource);
        this.sessionStore = sessionStore;
        this.languageNames = languageNames;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行延迟语言卸载任务
     * <p>
     * 通过远程服务启动语言的延迟卸载会话
     */
    @Override
    public final void execute() {
        // A failure while getting the service or making the call is logged with the language names
        // and turned into a RuntimeException on taskCallback, so a caller waiting on the task is
        // not left pending.
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务提交延迟语言卸载
            service.deferredLanguageUninstall(SplitInstallServiceClient.getPackageName(this.sessionStore),
                    SplitInstallServiceClient.toLanguageBundles(this.languageNames),
                    SplitInstallServiceClient.defaultOptions(),
                    new DeferredLanguageUninstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "deferredLanguageUninstall(%s)", this.languageNames);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
