// Stand-in for the NetEase NIM SDK (not served by any registry): the kind of a call. The app
// makes and takes video calls only.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    VIDEO
}
