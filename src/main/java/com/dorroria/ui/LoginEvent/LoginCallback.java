package com.dorroria.ui.LoginEvent;

/**
 * 反馈登录结果
 */
public interface LoginCallback {

    /**
     * Called with the user ID on success; Fail receives an error text instead.
     */
    void ShenyuLoginSuccess(String userId);

    void Fail(String error);

}
