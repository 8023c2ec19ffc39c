/*
 * Wraps the legacy android.hardware.Camera API and MediaRecorder in one shared instance.
 * startPreview opens the camera and shows it on a surface. takePicture and startRecording both do
 * nothing unless that camera is open, and release tears everything down. Recording unlocks the
 * camera for MediaRecorder, and releaseRecorder locks it again. A Runnable posted on the caller's
 * Handler every 100 ms reports the elapsed time and ends the recording at maxDurationMs. The flags
 * takingPicture, recording and captured are shared state, exposed through getters.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * The camera of ChatCaptureActivity: preview, a photo, or a video of at most a given length. It
 * tells the activity through its Handler: 0 no camera, 1 preview size (Camera.Size), 2 photo
 * (Bitmap), 3 recording started, 4 recording done, 5 progress (Long ms), 6 recording failed.
 */
public class CameraRecorder {
    /**
     * Cleared by release, so the next getInstance builds a fresh recorder with no camera open.
     */
    private static CameraRecorder instance;

    private Handler handler;
    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Read only when startPreview opens the camera, so changing it while a camera is open has no
     * effect until closeCamera and a new startPreview.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Set until the picture callback runs, so a second takePicture meanwhile is ignored.
     */
    private boolean takingPicture;
    /**
     * Becomes true when a photo decodes or a recording stops cleanly. Only setCaptured or release
     * clear it.
     */
    private boolean captured;
    private boolean recording;
    private long recordStart;
    private long maxDurationMs;

    /**
     * Progress tick, every 100 ms. With maxMs 10000, the tick at about 10000 ms posts message 5
     * with the elapsed time before stopping, so the last progress value can be at or slightly
     * above the limit.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when stopRecording cleared the flag exits here without posting
            // again.
            if (!recording) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - recordStart;
            handler.obtainMessage(5, elapsed).sendToTarget();
            if (elapsed >= maxDurationMs) {
                stopRecording();
                releaseRecorder();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    private CameraRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * One recorder; each call hands it the caller's Handler.
     */
    public static CameraRecorder getInstance(Handler handler) {
        if (instance == null) {
            instance = new CameraRecorder(handler);
        }
        // An existing instance keeps its camera and state, but messages now go to the newest
        // caller's Handler.
        instance.handler = handler;
        return instance;
    }

    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    public void startPreview(SurfaceHolder holder, Point size) {
        // Already open: returns without reopening, so a new cameraFacing or surface needs
        // closeCamera first.
        if (camera != null) {
            return;
        }
        try {
            // Stays 0 when no camera has the wanted facing, so the first camera is opened instead.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size chosen = closest(parameters.getSupportedPreviewSizes(), size);
            // With no supported sizes, the camera keeps its default preview size and message 1 is
            // not sent.
            if (chosen != null) {
                parameters.setPreviewSize(chosen.width, chosen.height);
                camera.setParameters(parameters);
                handler.obtainMessage(1, chosen).sendToTarget();
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure in opening, configuring or attaching the surface releases what was
            // opened and reports message 0.
            closeCamera();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Picks the supported size whose pixel area is nearest the requested one, so orientation does
     * not matter. For 720x1280 (921600 px), 1280x720 (difference 0) beats 640x480 (difference
     * 614400). The strict < keeps the earlier size on ties.
     */
    private static Camera.Size closest(List<Camera.Size> sizes, Point size) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size s : sizes) {
            if (best == null || Math.abs(s.width * s.height - size.x * size.y)
                    < Math.abs(best.width * best.height - size.x * size.y)) {
                best = s;
            }
        }
        return best;
    }

    public void stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
                // the camera is going anyway
            }
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void takePicture() {
        // Needs an open camera and no picture already in progress.
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // Cleared before decoding, so a failed or empty picture still allows another try;
                // it sends no message.
                takingPicture = false;
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    captured = true;
                    handler.obtainMessage(2, bitmap).sendToTarget();
                }
            }
        });
    }

    public boolean isTakingPicture() {
        return takingPicture;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Records into path from the open camera; maxMs ends it by itself.
     */
    public void startRecording(String path, Surface surface, long maxMs) {
        // Needs the camera opened by startPreview, and ignores a second start while one recording
        // runs.
        if (camera == null || recording) {
            return;
        }
        try {
            // MediaRecorder can only use the camera after it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder requires this order: sources, then output format, then encoders and
            // size, then output file, prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The video size is fixed and independent of the chosen preview size.
            recorder.setVideoSize(640, 480);
            // The hint is 270 degrees for the front camera and 90 for the back one, stored in the
            // MP4 so players rotate the video.
            recorder.setOrientationHint(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
            recorder.setPreviewDisplay(surface);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // The recording flag is still false here, so a failed start leaves the recorder
            // released, the camera relocked and message 6 sent.
            releaseRecorder();
            handler.sendEmptyMessage(6);
            return;
        }
        // State is set only after start succeeded; the first progress tick comes 100 ms later.
        recording = true;
        maxDurationMs = maxMs;
        recordStart = SystemClock.elapsedRealtime();
        handler.sendEmptyMessage(3);
        handler.postDelayed(progress, 100);
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared before stopping so a queued progress tick returns at once.
        recording = false;
        handler.removeCallbacks(progress);
        try {
            // MediaRecorder.stop throws when no valid data was recorded, for example right after
            // start. Then message 6 is sent and captured stays unchanged. The recorder is not
            // released here; releaseRecorder does that.
            recorder.stop();
            captured = true;
            handler.sendEmptyMessage(4);
        } catch (Exception e) {
            handler.sendEmptyMessage(6);
        }
    }

    public void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            if (camera != null) {
                try {
                    // Gives the camera back to this class after MediaRecorder used it.
                    camera.lock();
                } catch (Exception ignored) {
                    // already locked
                }
            }
        }
    }

    /**
     * Ends everything; the next getInstance starts afresh.
     */
    public void release() {
        // Stops ticks first, then the recorder (which relocks the camera), then the preview and
        // the camera itself.
        recording = false;
        handler.removeCallbacks(progress);
        releaseRecorder();
        stopPreview();
        closeCamera();
        captured = false;
        takingPicture = false;
        instance = null;
    }
}
