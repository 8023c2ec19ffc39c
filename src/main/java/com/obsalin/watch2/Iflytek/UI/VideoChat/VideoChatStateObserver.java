package com.obsalin.watch2.Iflytek.UI.VideoChat;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;

/**
 * Adapter for the call's media-channel events: every method does nothing, so a screen overrides
 * only the events it reacts to.
 */
public abstract class VideoChatStateObserver implements AVChatStateObserver {

    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
    }

    @Override
    public void onUserJoined(String account) {
    }

    @Override
    public void onUserLeave(String account, int event) {
    }

    @Override
    public void onDisconnectServer(int code) {
    }

    @Override
    public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {
    }

    @Override
    public void onCallEstablished() {
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
    }
}
