// Stand-in for the NetEase NIM SDK (not served by any registry): the answer to one call request
// (call, accept, hang up, control command).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.RequestCallback;

public interface AVChatCallback<T> extends RequestCallback<T> {
}
