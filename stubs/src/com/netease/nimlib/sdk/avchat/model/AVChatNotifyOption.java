// Stand-in for the NetEase NIM SDK (not served by any registry): how an outgoing call is offered
// to the called device.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {

    /** Keep offering the call while the called device does not answer. */
    public boolean forceKeepCalling;
}
