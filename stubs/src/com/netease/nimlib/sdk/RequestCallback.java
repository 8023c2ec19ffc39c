// Stand-in for the NetEase NIM SDK (not served by any registry): the answer to one request.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {

    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
