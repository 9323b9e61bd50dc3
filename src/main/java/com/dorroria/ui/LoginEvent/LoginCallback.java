package com.dorroria.ui.LoginEvent;

/**
 * 反馈登录结果
 */
public interface LoginCallback {

    /**
     * Called with the token on success; Fail receives an error text instead.
     */
    void ShenyuLoginSuccess(String token);

    void Fail(String error);

}
