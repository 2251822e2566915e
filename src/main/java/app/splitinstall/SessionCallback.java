package app.splitinstall;

import model.SessionStatus;

/**
 * 会话回调接口
 *
 */
public interface SessionCallback {
    /**
     * 会话状态回调
     *
     * @param sessionState 会话状态常量
     */
    void onStatus(@SessionStatus int sessionState);

    /**
     * 会话完成回调
     */
    void onComplete();

    /**
     * No contract is declared for onStart, including its order relative to onStatus and
     * onComplete.
     */
    void onStart();
}
