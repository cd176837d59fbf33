// Stand-in for com.facebook.FacebookCallback (facebook-core, not served here): the answer of a
// Facebook flow such as login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
