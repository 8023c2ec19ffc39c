// Stand-in for the NetEase NIM SDK (not served by any registry): the called device's answer to an
// outgoing call, delivered by AVChatManager.simulateCalleeAck.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

import java.io.Serializable;

public class AVChatCalleeAckEvent implements Serializable {

    private final AVChatEventType event;

    public AVChatCalleeAckEvent(AVChatEventType event) {
        this.event = event;
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
