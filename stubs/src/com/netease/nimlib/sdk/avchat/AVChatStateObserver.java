// Stand-in for the NetEase NIM SDK (not served by any registry): what happens in the call's media
// channel. The app's VideoChatStateObserver implements it and AVChatManager.observeAVChatState
// registers it; the events come only from AVChatManager's simulate methods.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;

public interface AVChatStateObserver {

    /** code 200: this side joined the channel; any other code: it could not. */
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onDisconnectServer(int code);

    /** quality 0 (best) to 4 (worst). */
    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);
}
