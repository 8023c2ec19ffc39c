// Stand-in for the NetEase NIM SDK (not served by any registry): how the called device answered
// an outgoing call.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    CALLEE_ACK_BUSY
}
