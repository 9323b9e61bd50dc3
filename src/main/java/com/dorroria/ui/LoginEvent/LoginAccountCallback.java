/*
 * Reports an account login outcome: a user ID on success, or bare failure.
 */
package com.dorroria.ui.LoginEvent;

public interface LoginAccountCallback {

    void ShenyuSuccess(String userID);

    void Fail();
}
