/*
 * Starts one install session for both modules and languages on the remote split-install service.
 * execute() merges module bundles and language bundles into one list. It then calls startInstall
 * with the client's package name, default options and a StartInstallCallback that carries the
 * client and taskCallback to report the session result. A RemoteException from the call is logged
 * with both name collections and fails taskCallback.
 */
package app.splitinstall;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.SplitInstallService;
import tasks.PendingTaskSource;

import java.util.Collection;
import java.util.List;

/**
 * 启动安装异步任务，用于执行分割模块和语言的安装
 * <p>
 * 继承 RemoteTask，在异步任务中启动安装会话
 *
 */
public final class StartInstallTask extends RemoteTask {
    /**
     * 远程服务客户端
     */
    public final SplitInstallServiceClient sessionStore;
    /**
     * 要安装的模块名称集合
     */
    public final Collection moduleNames;
    /**
     * 要安装的语言名称集合
     */
    public final Collection languageNames;
    /**
     * 任务回调，用于返回安装结果
     */
    public final PendingTaskSource taskCallback;

    public StartInstallTask(SplitInstallServiceClient sessionStore,
                            PendingTaskSource taskSource,
                            Collection moduleNames,
                            Collection languageNames,
                            PendingTaskSource taskCallback) {
        super(taskSource);
        this.sessionStore = sessionStore;
        this.moduleNames = moduleNames;
        this.languageNames = languageNames;
        this.taskCallback = taskCallback;
    }

    /**
     * 执行安装任务
     * <p>
     * 通过远程服务启动模块和语言的安装会话
     */
    @Override
    public final void execute() {
        // 合并模块名称和语言名称列表
        List list = SplitInstallServiceClient.toModuleBundles(this.moduleNames);
        // Module bundles come first, then language bundles; for example, modules [a] and languages
        // [fr] give a two-entry list. addAll requires the list returned by toModuleBundles to be
        // modifiable.
        list.addAll(SplitInstallServiceClient.toLanguageBundles(this.languageNames));

        // Building the list happens before the try, so only the service lookup and the call are
        // covered by the RemoteException handler.
        try {
            // 获取远程服务接口
            SplitInstallService service = (SplitInstallService) this.sessionStore.serviceConnection.getService();

            // 调用远程服务启动安装
            service.startInstall(SplitInstallServiceClient.getPackageName(this.sessionStore), list,
                    SplitInstallServiceClient.defaultOptions(),
                    new StartInstallCallback(this.sessionStore, this.taskCallback));
        } catch (RemoteException ex) {
            // 记录错误日志
            SplitInstallServiceClient.logger().error(ex, "startInstall(%s,%s)", this.moduleNames, this.languageNames);

            // 回调失败异常
            this.taskCallback.setException(new RuntimeException(ex));
        }
    }
}
