// Stand-in for the NetEase NIM SDK (not served by any registry): a request whose answer is handed
// to the callback set on it.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {

    void setCallback(RequestCallback<T> callback);
}
