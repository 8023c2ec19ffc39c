// Stand-in for the NetEase NIM SDK (not served by any registry): one IM message as the app reads
// it: sender account, kind and time in milliseconds; a call record (avchat) also has the id the IM
// server gave it, the other account of the two-person session and the record as attachment. A test
// builds it and delivers it through MsgServiceObserveImpl.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.Serializable;

public class IMMessage implements Serializable {

    private final String fromAccount;
    private final MsgTypeEnum msgType;
    private final long time;
    private long serverId;
    private String sessionId;
    private MsgAttachment attachment;

    public IMMessage(String fromAccount, MsgTypeEnum msgType, long time) {
        this.fromAccount = fromAccount;
        this.msgType = msgType;
        this.time = time;
    }

    public IMMessage(long serverId, String fromAccount, String sessionId, MsgTypeEnum msgType, long time,
                     MsgAttachment attachment) {
        this(fromAccount, msgType, time);
        this.serverId = serverId;
        this.sessionId = sessionId;
        this.attachment = attachment;
    }

    /** The id the IM server gave the message; the same for every status change of it. */
    public long getServerId() {
        return serverId;
    }

    /** The other account of the two-person session the message belongs to. */
    public String getSessionId() {
        return sessionId;
    }

    public MsgAttachment getAttachment() {
        return attachment;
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
