// Stand-in for the NetEase NIM SDK (not served by any registry): makes the camera capturer.
package com.netease.nimlib.sdk.avchat.model;

public final class AVChatVideoCapturerFactory {

    private AVChatVideoCapturerFactory() {
    }

    public static AVChatCameraCapturer createCameraCapturer() {
        return new AVChatCameraCapturer();
    }
}
