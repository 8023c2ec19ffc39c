/*
 * Runs on the main looper and scans in a loop that keeps one preview-frame request out at a time.
 * The constructor builds the zxing hints and asks for the first frame. The camera hands each frame
 * back as a DECODE message whose obj is a Bitmap. handleMessage decodes it and either passes a hit
 * to CaptureActivity, which ends the loop, or redraws the viewfinder and asks for the next frame.
 * quit ends the loop from outside.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager.Decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obsalin.watch2.Iflytek.UI.WatchManager.Camera.CameraManager;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Asks the camera for preview frames and decodes each with zxing: a frame holding a code goes to
 * CaptureActivity.handleDecodeResult, any other frame is dropped and the next one asked for.
 */
public final class CaptureActivityHandler extends Handler {
    public static final int DECODE = 1;

    private final CaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Cleared only by quit; any DECODE message handled after that is dropped without being
     * decoded.
     */
    private boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty format list falls back to QR_CODE alone, so the reader always has at
        // least one format to look for.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running || message.what != DECODE) {
            return;
        }
        Bitmap frame = (Bitmap) message.obj;
        Result result = decode(frame);
        if (result != null) {
            // One code per scan: the scanner asks for no more frames once it has a code.
            activity.handleDecodeResult(result, frame);
        } else {
            if (activity.getViewfinderView() != null) {
                activity.drawViewfinder();
            }
            requestFrame();
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        // Copies the frame into ARGB ints, one row after another with a stride of width, which is
        // the layout RGBLuminanceSource reads.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs in finally, so the reader is reset after a hit and after a miss alike.
            reader.reset();
        }
    }

    private void requestFrame() {
        CameraManager.get(activity).requestPreviewFrame(this, DECODE);
    }

    public void quit() {
        running = false;
        CameraManager.get(activity).stopPreview();
        // Queued frame messages are removed as well, so none still waiting reach handleMessage
        // after quit.
        removeMessages(DECODE);
    }
}
