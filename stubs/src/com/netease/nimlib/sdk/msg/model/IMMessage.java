// Stand-in for the NetEase NIM SDK (not served by any registry): one IM message as the app reads
// it: sender account, kind and time in milliseconds. A test builds it and delivers it through
// MsgServiceObserveImpl.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.Serializable;

public class IMMessage implements Serializable {

    private final String fromAccount;
    private final MsgTypeEnum msgType;
    private final long time;

    public IMMessage(String fromAccount, MsgTypeEnum msgType, long time) {
        this.fromAccount = fromAccount;
        this.msgType = msgType;
        this.time = time;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return time;
    }
}
