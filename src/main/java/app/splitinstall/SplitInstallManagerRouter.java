package app.splitinstall;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import dagger.Lazy;
import tasks.PendingTask;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 分割安装管理器路由器
 * <p>
 * 根据 selectorManager 的返回值决定使用 primaryManager 还是 fallbackManager
 *
 */
public final class SplitInstallManagerRouter implements InstallManager {
    /**
     * 主管理器提供者
     */
    public final Lazy primaryManager;
    /**
     * 备选管理器提供者
     */
    public final Lazy fallbackManager;
    /**
     * 选择器管理器提供者，用于决定使用哪个实现
     * 若选择器返回null，则使用primaryManager，否则使用fallbackManager
     */
    public final Lazy selectorManager;

    /**
     * All three are lazy. Only the selector is read on each call, and then only the chosen manager
     * is created.
     */
    public SplitInstallManagerRouter(Lazy primaryManager,
                                     Lazy fallbackManager,
                                     Lazy selectorManager) {
        this.primaryManager = primaryManager;
        this.fallbackManager = fallbackManager;
        this.selectorManager = selectorManager;
    }

    /**
     * 延迟安装指定模块
     *
     * @param moduleNames 模块名称列表
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<Void> deferredInstall(List<String> moduleNames) {
        // Every method re-selects its delegate, so calls on one router may reach different
        // managers if the selector's value changes.
        return getDelegate().deferredInstall(moduleNames);
    }

    /**
     * 注册会话监听器
     *
     * @param sessionListener 会话监听器
     */
    @Override
    public final void registerListener(@NonNull StateListener sessionListener) {
        // The listener is stored on whichever delegate is chosen now. If the selector changes
        // later, unregisterListener goes to the other delegate.
        getDelegate().registerListener(sessionListener);
    }

    /**
     * 获取指定会话的状态
     *
     * @param sessionId 会话ID
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<SessionState> getSessionState(int sessionId) {
        // The router keeps no record of which delegate issued a session ID. The ID is only
        // resolved by the delegate selected at this call.
        return getDelegate().getSessionState(sessionId);
    }

    /**
     * 下载并安装语言
     *
     * @param languages 语言列表
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<Void> deferredLanguageInstall(List<Locale> languages) {
        return getDelegate().deferredLanguageInstall(languages);
    }

    /**
     * 获取已安装模块集合
     *
     * @return 已安装模块名称集合
     */
    @NonNull
    @Override
    public final Set<String> getInstalledModules() {
        return getDelegate().getInstalledModules();
    }

    /**
     * 取消会话
     *
     * @param sessionId 会话ID
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<Void> cancelInstall(int sessionId) {
        // Cancels on the currently selected delegate, which must be the one that issued sessionId.
        return getDelegate().cancelInstall(sessionId);
    }

    /**
     * 获取所有会话状态
     *
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<List<SessionState>> getSessionStates() {
        return getDelegate().getSessionStates();
    }

    /**
     * 卸载模块
     *
     * @param moduleNames 模块名称列表
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<Void> deferredUninstall(List<String> moduleNames) {
        return getDelegate().deferredUninstall(moduleNames);
    }

    /**
     * Handles a {@link SessionState} in a state which requires user confirmation to continue.
     *
     * @param state        会话状态
     * @param activity     activity执行的一些操作
     * @param requestCode  请求代码
     * @return true 如果发出了启动操作则返回true
     */
    @Override
    public final boolean startConfirmationDialogForResult(@NonNull SessionState state, @NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return getDelegate().startConfirmationDialogForResult(state, activity, requestCode);
    }

    /**
     * 通过 {@link InstallRequest}.所指定的模块、语言等来启动安装
     *
     * @param request 请求
     * @return 返回分配给此安装请求的会话ID
     */
    @Override
    public final PendingTask<Integer> startInstall(@NonNull InstallRequest request) {
        // The returned session ID belongs to the delegate chosen here. Later getSessionState and
        // cancelInstall calls rely on the same choice.
        return getDelegate().startInstall(request);
    }

    /**
     * Unregisters a previously installed session listener.
     *
     * @param sessionListener 会话监听器
     */
    @Override
    public final void unregisterListener(@NonNull StateListener sessionListener) {
        getDelegate().unregisterListener(sessionListener);
    }

    /**
     * Deletes all but the specified languages from the device.
     *
     * @param languages 语言列表
     * @return 异步任务
     */
    @NonNull
    @Override
    public final PendingTask<Void> deferredLanguageUninstall(List<Locale> languages) {
        return getDelegate().deferredLanguageUninstall(languages);
    }

    /**
     * 注册会话监听器
     *
     * @param sessionListener 会话监听器
     */
    @Override
    public final void addListener(@NonNull StateListener sessionListener) {
        // Same rule as registerListener: addListener and removeListener must reach the same
        // delegate for removal to match.
        getDelegate().addListener(sessionListener);
    }

    /**
     * Handles a {@link SessionState} in a state which requires user confirmation to continue.
     *
     * @param state        会话状态
     * @param starter      用于启动 IntentSender 的启动器
     * @param requestCode  请求代码
     * @return true 如果发出了启动操作则返回true
     */
    @Override
    public final boolean startConfirmationDialogWithStarter(@NonNull SessionState state, @NonNull IntentSenderForResultStarter starter, int requestCode) throws IntentSender.SendIntentException {
        // The starter receives the IntentSender; ActivityIntentSenderStarter forwards it to an
        // Activity.
        return getDelegate().startConfirmationDialogWithStarter(state, starter, requestCode);
    }

    /**
     * 获取已安装语言集合
     *
     * @return 已安装语言集合
     */
    @NonNull
    @Override
    public final Set<String> getInstalledLanguages() {
        return getDelegate().getInstalledLanguages();
    }

    /**
     * 注销会话监听器
     *
     * @param sessionListener 会话监听器
     */
    @Override
    public final void removeListener(@NonNull StateListener sessionListener) {
        getDelegate().removeListener(sessionListener);
    }

    /**
     * 根据 selectorManager 的返回值选择委托实现
     * <p>
     * 若选择器返回null，则使用primaryManager，否则使用fallbackManager
     *
     * @return 实际使用的管理器实现
     */
    public final InstallManager getDelegate() {
        // Any non-null selector value picks fallbackManager, and null picks primaryManager. The
        // selector is evaluated on every call, never cached here.
        return this.selectorManager.get() == null
                ? (InstallManager) this.primaryManager.get()
                : (InstallManager) this.fallbackManager.get();
    }
}
