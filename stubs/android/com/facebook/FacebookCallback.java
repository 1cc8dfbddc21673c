/*
 * Stand-in for the Facebook SDK's FacebookCallback: the outcome of a Facebook operation (here the
 * login of LoginManager).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
