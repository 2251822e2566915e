/*
 * Sends one deferred language install request to the remote split-install service. execute() looks
 * up the bound service through the client's connection and converts the language names with
 * toLanguageBundles. It passes them with the package name and default options, along with a
 * DeferredLanguageInstallCallback that holds the client and taskCallback and reports the outcome
 * later.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

import java.util.List;

/**
 * 延迟语言安装异步任务，用于执行分割模块语言延迟安装
 * <p>
 * 继承 RemoteTask，在异步任务中启动延迟语言安装会话
 *
 */
public final class DeferredLanguageInstallTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 要安装的语言名称列表
     */
    public final List languageNames;
    /**
     * 任务回调，用于返回安装结果
     */
    public final PendingTaskSource taskCallback;

    public DeferredLanguageInstallTask(SplitInstallServiceClient sessionStore,
                                       PendingTaskSource taskSource,
                                       List languageNames,
                                       PendingTaskSource taskCallback) {
        // The superclass gets taskSource; taskCallback is a separate reference used for failures
        // and by the callback.
        super(taskSource);
        this.sessionStore = sessionStore;
        this.languageNames = languageNames;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行延迟语言安装任务
     * <p>
     * 通过远程服务启动语言的延迟安装会话
     */
    @Override
    public final void execute() {
        // A RemoteException is logged with the language list and wrapped in a RuntimeException, so
        // the caller's task fails instead of staying pending.
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务提交延迟语言安装
            service.deferredLanguageInstall(SplitInstallServiceClient.getPackageName(this.sessionStore),
                    SplitInstallServiceClient.toLanguageBundles(this.languageNames),
                    SplitInstallServiceClient.defaultOptions(),
                    new DeferredLanguageInstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "deferredLanguageInstall(%s)", this.languageNames);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
