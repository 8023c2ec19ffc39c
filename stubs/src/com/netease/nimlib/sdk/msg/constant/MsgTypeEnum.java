// Stand-in for the NetEase NIM SDK (not served by any registry): the kind of an IM message. The
// app handles avchat (a call record) and skips every other kind, which text stands for.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text,
    avchat
}
