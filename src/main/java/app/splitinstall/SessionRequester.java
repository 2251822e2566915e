package app.splitinstall;

import java.util.List;

/**
 * 会话请求器接口
 * <p>
 * 辅助参考：{@link SessionListenerProvider#get()}返回具体实现
 * @see SessionListenerProvider#get()
 */
public interface SessionRequester {
    /**
     * 请求并监听，收到会话状态后回调
     *
     * @param modulesNames  要安装模块名称列表
     * @param resultHandler 会话回调
     */
    void request(List modulesNames, SessionCallback resultHandler);
}
