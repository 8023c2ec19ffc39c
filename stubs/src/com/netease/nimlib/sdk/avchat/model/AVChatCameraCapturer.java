// Stand-in for the NetEase NIM SDK (not served by any registry): the camera feeding the local
// video. It only keeps which camera is chosen; no camera is opened.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCameraCapturer {

    private boolean frontCamera = true;

    AVChatCameraCapturer() {
    }

    /** Test hook: true while the front camera is chosen. */
    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Changes between the front and the back camera. */
    public void switchCamera() {
        frontCamera = !frontCamera;
    }
}
