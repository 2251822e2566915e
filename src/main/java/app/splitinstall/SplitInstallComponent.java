/*
 * Wires the split-install object graph by hand. Each Provider is built from providers created
 * before it, starting from the module-backed Context provider, so the order of steps in the
 * constructor matters. Most providers are wrapped in DoubleCheck.provider, which creates the value
 * on the first get() and returns that same instance afterwards. getManager() and
 * getLocalTestingDir() are the entry points that start this lazy creation.
 */
package app.splitinstall;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;
import testing.LocalTestingManagerProvider;

import java.io.File;

/**
 * 分割安装组件，使用依赖注入组装所有分割安装相关的组件
 *
 */
public final class SplitInstallComponent implements InstallComponent {
    public final SplitInstallComponent self;
    public final Provider contextProvider;
    public final Provider sessionStorageProvider;
    public final Provider splitInstallInfoProvider;
    public final Provider splitMetadataProvider;
    public final Provider uninstallStoreProvider;
    public final Provider defaultManagerProvider;
    public final Provider localTestingDirProvider;
    public final Provider validatedFileProvider;
    public final Provider localTestingManagerProvider;
    public final Provider routerProvider;
    public final Provider managerProvider;

    public SplitInstallComponent(SplitInstallModule component, ComponentAccess access) {
        this.self = this;
        // 应用 Context 提供者
        this.contextProvider = new AppContextProvider(component);
        // 远程服务客户端提供者
        this.sessionStorageProvider = DoubleCheck.provider(new SessionStorageProvider(contextProvider));
        // 分割安装信息提供者
        this.splitInstallInfoProvider = DoubleCheck.provider(new SplitInstallInfoProvider(component));
        this.splitMetadataProvider = DoubleCheck.provider(new SplitMetadataProvider(contextProvider));
        // 模块卸载存储提供者
        this.uninstallStoreProvider = DoubleCheck.provider(new ModuleUninstallStoreProvider(contextProvider));
        // 默认管理器提供者
        this.defaultManagerProvider = DoubleCheck.provider(new DefaultManagerProvider(
                sessionStorageProvider, splitInstallInfoProvider, splitMetadataProvider, uninstallStoreProvider));
        // 本地测试目录提供者
        this.localTestingDirProvider = DoubleCheck.provider(new LocalTestingDirProvider(contextProvider));
        // 已验证文件提供者
        this.validatedFileProvider = new ValidatedFileProvider(localTestingDirProvider);
        // 本地测试管理器提供者
        this.localTestingManagerProvider = DoubleCheck.provider(new LocalTestingManagerProvider(
                contextProvider, localTestingDirProvider, splitMetadataProvider, validatedFileProvider));
        // 管理器路由提供者
        this.routerProvider = DoubleCheck.provider(new ManagerRouterProvider(
                defaultManagerProvider, localTestingManagerProvider, localTestingDirProvider));
        // 分割安装管理器提供者
        this.managerProvider = DoubleCheck.provider(new SplitInstallManagerProvider(component, routerProvider));
    }

    @Override
    public final InstallManager getManager() {
        // The cast relies on SplitInstallManagerProvider returning a SplitInstallManagerRouter,
        // which implements InstallManager; the router is created once per component.
        return (InstallManager) this.managerProvider.get();
    }

    /**
     * 获取本地测试目录
     *
     * @return 本地测试目录，如果未配置则返回 null
     */
    @Override
    public final File getLocalTestingDir() {
        // Returns the cached LocalTestingDirProvider result, which is null when the manifest
        // declares no testing directory.
        return (File) this.localTestingDirProvider.get();
    }
}
