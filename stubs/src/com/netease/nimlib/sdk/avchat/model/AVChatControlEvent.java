// Stand-in for the NetEase NIM SDK (not served by any registry): a control command the other end
// of a call sent (the app reads 12 as "the called device is ringing"), delivered by
// AVChatManager.simulateControl.
package com.netease.nimlib.sdk.avchat.model;

import java.io.Serializable;

public class AVChatControlEvent implements Serializable {

    private final String account;
    private final byte controlCommand;

    public AVChatControlEvent(String account, byte controlCommand) {
        this.account = account;
        this.controlCommand = controlCommand;
    }

    /** The account that sent the command. */
    public String getAccount() {
        return account;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}
