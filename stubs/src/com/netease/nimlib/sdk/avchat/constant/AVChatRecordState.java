// Stand-in for the NetEase NIM SDK (not served by any registry): how a finished call ended, as its
// call record message tells.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatRecordState {
    Success,
    Missed,
    Rejected
}
