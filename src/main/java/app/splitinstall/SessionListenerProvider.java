package app.splitinstall;

/**
 * 会话监听器提供者接口，用于获取会话请求器
 */
public interface SessionListenerProvider {
    /**
     * 获取会话请求器
     *
     * @return 会话请求器实例
     */
    SessionRequester get();
}
