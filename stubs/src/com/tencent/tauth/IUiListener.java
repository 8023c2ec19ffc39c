/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry serves: the share
 * callback, with only the members the app calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int warning);
}
