// Stand-in for the NetEase NIM SDK (not served by any registry): the view a call's video is drawn
// into. Here it is a plain SurfaceView; no video is drawn.
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.view.SurfaceView;

public class AVChatSurfaceViewRenderer extends SurfaceView {

    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }
}
