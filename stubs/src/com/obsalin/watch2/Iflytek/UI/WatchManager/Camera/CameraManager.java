package com.obsalin.watch2.Iflytek.UI.WatchManager.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the phone's camera (a device, which the JVM host does not have): open and close as
 * the scanner calls them, and preview frames that come from outside. A frame is a picture of what
 * the camera sees; the host or a test hands it over with deliverFrame, and it goes, as a real
 * preview callback would, to the handler that asked for the next frame.
 */
public final class CameraManager {
    private static CameraManager cameraManager;

    private boolean open;
    private Handler previewHandler;
    private int previewMessage;

    private CameraManager() {
    }

    public static synchronized CameraManager get(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    /**
     * Shows the preview on the holder's surface. A surface that is gone cannot take it.
     */
    public void open(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        open = true;
    }

    public void close() {
        open = false;
        previewHandler = null;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The next frame goes to the handler as message {@code what} with the frame as its obj; one
     * frame per request, as the camera's one-shot preview callback does.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (open) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    public void stopPreview() {
        previewHandler = null;
    }

    /**
     * The camera sees a picture. Returns false when nobody waits for a frame (camera closed or the
     * scanner busy), and the picture is lost, as a frame nobody asked for is.
     */
    public boolean deliverFrame(Bitmap frame) {
        Handler handler = previewHandler;
        if (!open || handler == null) {
            return false;
        }
        previewHandler = null;
        Message.obtain(handler, previewMessage, frame).sendToTarget();
        return true;
    }
}
