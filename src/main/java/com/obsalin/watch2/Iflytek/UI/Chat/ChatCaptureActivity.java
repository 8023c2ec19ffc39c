/*
 * Runs a capture screen that takes a photo on a short tap of the record button or records a video
 * while it is held, then lets the user review, retake or confirm the result. CameraRecorder,
 * obtained with this activity's Handler, owns the camera and recorder, and the Handler's message
 * codes drive the UI from camera events. A captured, recording or idle state chooses which views
 * updateViewVisibility shows. On confirm, the file path, capture type and, for video, a thumbnail
 * path and duration in whole seconds are returned to the caller.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CircleArcProgressView;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ChatCaptureActivity extends BaseActivity {
    //相机预览分辨率
    private static final Point PREVIEW_SIZE = new Point(640, 640);

    private ImageView backButton;
    private ImageView switchCameraButton;
    private ImageView recordDot;
    private ImageView recordButton;
    private ImageView shutterEffect;
    private ImageView retakeButton;
    private ImageView confirmButton;
    private SurfaceView surfaceView;
    private ImageView photoPreview;
    private VideoView videoPreview;
    private TextView timeText;
    private TextView hintText;
    private CircleArcProgressView progressView;

    /**
     * Shared camera and recorder object whose captured, recording and taking-picture flags are
     * read here to decide touch handling and which layout to show.
     */
    private CameraRecorder cameraRecorder;
    private SurfaceHolder surfaceHolder;
    /**
     * One of the Camera.CameraInfo facing constants, loaded from and saved to preferences so the
     * last choice is kept.
     */
    private int cameraFacing;
    /**
     * Path of the saved photo (.jpg) or recorded video (.mp4); for a photo it is set only after
     * the bitmap was written.
     */
    private String filePath;
    /**
     * 0 after a photo (message 2) and 1 after a video (message 4); it picks the review view and is
     * returned to the caller.
     */
    private int captureType;
    private long videoDurationMs;  //录制时间, 以毫秒为单位

    /**
     * This handler is passed to CameraRecorder.getInstance, and each message.what code from 0 to 6
     * maps to one camera event handled on the main thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    // camera not available
                    Toast.makeText(ChatCaptureActivity.this, R.string.not_available_camera_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1: {
                    // preview size chosen: fit the surface height to it
                    Camera.Size previewSize = (Camera.Size) message.obj;
                    ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                    // Scales the surface height so the preview keeps its aspect ratio at full
                    // display width, with the preview treated as rotated; e.g. a 320 px wide
                    // display and a 640x480 preview give 320 * 1.333 = 426 px.
                    layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getWidth() * ((float) previewSize.width / previewSize.height));
                    surfaceView.setLayoutParams(layoutParams);
                    break;
                }
                case 2: {
                    // picture taken
                    captureType = 0;
                    Bitmap bitmap = (Bitmap) message.obj;
                    // Each photo gets a fresh UUID name in the shared "chat" directory, so
                    // captures never overwrite each other.
                    File file = new File(AppManager.getInstance().getSharedModel().getDirectory(ChatCaptureActivity.this, "chat"), UUID.randomUUID().toString() + ".jpg");
                    saveBitmap(bitmap, file);
                    // saveBitmap deletes the file on any failure, so a missing file is how a
                    // failed write is detected here.
                    if (!file.exists()) {
                        // The photo could not be written, so return to the live preview.
                        cameraRecorder.setCaptured(false);
                        stopPreview();
                        startPreview();
                        updateViewVisibility();
                        break;
                    }
                    filePath = file.getPath();
                    photoPreview.setImageBitmap(bitmap);
                    // The camera is closed once the photo is held in memory; retake reopens it
                    // through startPreview.
                    stopPreview();
                    updateViewVisibility();
                    break;
                }
                case 3: {
                    // recording started
                    String timeString;
                    timeString = "0" + getString(R.string.second);
                    timeText.setText(timeString);
                    progressView.updateProgress(0, 360);
                    updateViewVisibility();
                    break;
                }
                case 4: {
                    // recording finished
                    captureType = 1;
                    // Playback is set up before the camera is stopped and the layout switches to
                    // the video review view.
                    playVideo();
                    stopPreview();
                    updateViewVisibility();
                    break;
                }
                case 5: {
                    // recording progress
                    videoDurationMs = (long) message.obj;
                    // Integer division drops partial seconds, so 1999 ms shows as 1 second.
                    String timeString = (videoDurationMs / 1000) + getString(R.string.second);
                    timeText.setText(timeString);
                    // Maps elapsed time to an arc angle against the same 15500 ms limit passed to
                    // startRecording; e.g. 7750 ms gives 7750 * 360 / 15500 = 180 degrees, half
                    // the circle.
                    int time = (int) (videoDurationMs * 360 / 15500L);
                    progressView.updateProgress(time, 360);
                    break;
                }
                case 6: {
                    // recording failed
                    updateViewVisibility();
                    Toast.makeText(ChatCaptureActivity.this, R.string.video_capture_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            return true;
        }
    });
    /**
     * Posted 200 ms after the finger goes down; if it runs, the press counts as a long press and
     * starts video recording.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the long press when a photo or video is already captured or a picture is being
            // taken by a short tap.
            if (!cameraRecorder.isCaptured() && !cameraRecorder.isTakingPicture()) {
                // Grows the shutter ring from 1x to 1.6x around its center over 100 ms before
                // recording begins.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f,  1.6f, 1f, 1.6f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(100);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flags are checked again because the state may change during the 100
                        // ms animation, for example when a picture starts.
                        if (!cameraRecorder.isCaptured() && !cameraRecorder.isTakingPicture()) {
                            startRecording();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shutterEffect.startAnimation(scaleAnimation);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_capture);

        cameraFacing = PreferenceUtil.getInt("APP_SP_KEY_CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraRecorder = CameraRecorder.getInstance(handler);

        surfaceView = findViewById(R.id.video_capture_preview_sv);
        timeText = findViewById(R.id.video_capture_video_duration_tv);
        hintText = findViewById(R.id.video_capture_hint_tv);
        backButton = findViewById(R.id.video_capture_back_iv);
        recordDot = findViewById(R.id.video_capture_record_dot_iv);
        switchCameraButton = findViewById(R.id.video_capture_switch_camera_iv);
        retakeButton = findViewById(R.id.video_capture_retake_iv);
        recordButton = findViewById(R.id.video_capture_record_iv);
        shutterEffect = findViewById(R.id.video_capture_shutter_effect_iv);
        confirmButton = findViewById(R.id.video_capture_confirm_iv);
        photoPreview = findViewById(R.id.video_capture_photo_preview_iv);
        videoPreview = findViewById(R.id.video_capture_video_preview_vv);
        progressView = findViewById(R.id.round_progress_view);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // While a result is shown the camera stays closed, so a recreated surface must not
                // restart the preview.
                if (cameraRecorder.isCaptured()) {
                    return;
                }
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder){
                // Stops the preview and closes the camera, since the surface it draws to is gone.
                stopPreview();
            }
        });
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Controls are hidden at once on touch so they do not flash before the tap
                        // or long press is decided.
                        backButton.setVisibility(View.GONE);
                        switchCameraButton.setVisibility(View.GONE);
                        hintText.setVisibility(View.GONE);
                        handler.postDelayed(longPressRunnable, 200);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Releasing ends a long press by stopping the recording, or turns a short
                        // tap into a photo when nothing is captured yet.
                        if (cameraRecorder.isRecording()) {
                            stopRecording();
                        } else if (!cameraRecorder.isCaptured()) {
                            cameraRecorder.takePicture();
                        }
                        break;
                }
                // Returning true consumes the gesture so later MOVE, UP and CANCEL events of the
                // same touch reach this listener.
                return true;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_CAPTURE_TYPE", captureType);
                intent.putExtra("INTENT_KEY_FILE_PATH", filePath);
                // Only a video result carries a thumbnail path and a duration; a photo returns
                // just the type and path.
                if (captureType == 1) {
                    intent.putExtra("INTENT_KEY_THUMB_FILE_PATH", extractThumbnail());
                    int videoDuration = (int) (videoDurationMs / 1000);
                    // The duration is at least 1 second; e.g. an 800 ms clip gives 0 after
                    // division and is sent as 1.
                    intent.putExtra("INTENT_KEY_VIDEO_DURATION", videoDuration >= 1 ? videoDuration : 1);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the captured state before restarting the preview so the layout returns to
                // the idle capture view.
                cameraRecorder.setCaptured(false);
                pauseVideo();
                startPreview();
                updateViewVisibility();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is closed first because startPreview opens the camera using the new
                // facing value.
                stopPreview();
                //切换前后置摄像头
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                // Saves the new facing so the next visit to this screen opens the same camera.
                PreferenceUtil.putInt("APP_SP_KEY_CAMERA_FACING", cameraFacing);
                startPreview();
            }
        });
        updateViewVisibility();
        // Keeps the display on while the screen is open, including during recording and playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns the path of a JPEG made from the frame nearest the start of the video, or an empty
     * string when no frame could be read or the image could not be saved.
     */
    private String extractThumbnail() {
        String thumbFilePath = "";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap thumb;
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            thumb = mediaMetadataRetriever.getFrameAtTime(0);
        } catch (RuntimeException ex) {
            thumb = null;
        } finally {
            try {
                // The retriever is released in every case, whether or not a frame was read.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
                // Ignore failures while cleaning up.
            }
        }

        if (thumb != null) {
            File file = new File(AppManager.getInstance().getSharedModel().getDirectory(ChatCaptureActivity.this, "chat"), UUID.randomUUID().toString() + ".jpg");
            saveBitmap(thumb, file);
            thumbFilePath = file.exists() ? file.getPath() : "";
        }
        return thumbFilePath;
    }

    /**
     * The captured state is checked before recording, so a finished result always shows the review
     * layout with retake and confirm.
     */
    private void updateViewVisibility() {
        if (cameraRecorder.isCaptured()) {
            backButton.setVisibility(View.VISIBLE);
            recordDot.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
            if (captureType == 0) {
                photoPreview.setVisibility(View.VISIBLE);
                videoPreview.setVisibility(View.GONE);
            } else {
                photoPreview.setVisibility(View.GONE);
                videoPreview.setVisibility(View.VISIBLE);
            }
            hintText.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            shutterEffect.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            retakeButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else if (cameraRecorder.isRecording()) {
            backButton.setVisibility(View.GONE);
            recordDot.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            photoPreview.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            shutterEffect.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            retakeButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            recordDot.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
            photoPreview.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            shutterEffect.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            retakeButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Reopens the camera when nothing is captured, or restarts playback of a recorded video,
        // since onPause suspended it.
        if (!cameraRecorder.isCaptured()) {
            startPreview();
        } else if (captureType == 1) {
            playVideo();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Playback, recording and camera are stopped in this order so the recorder is released
        // before the camera closes.
        pauseVideo();
        stopRecording();
        stopPreview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared camera and recorder when the screen is gone.
        cameraRecorder.release();
        super.onDestroy();
    }

    private void startPreview() {
        // The facing must be set before startPreview so the camera that opens matches
        // cameraFacing.
        cameraRecorder.setCameraFacing(cameraFacing);
        cameraRecorder.startPreview(surfaceHolder, PREVIEW_SIZE);
    }

    private void stopPreview() {
        // Stopping the preview also closes the camera, so every later preview opens it again.
        cameraRecorder.stopPreview();
        cameraRecorder.closeCamera();
    }

    private void startRecording() {
        // Each recording writes a new UUID-named .mp4 in the "chat" directory and is limited to
        // 15500 ms.
        filePath = new File(AppManager.getInstance().getSharedModel().getDirectory(ChatCaptureActivity.this, "chat"), UUID.randomUUID().toString() + ".mp4").getPath();
        cameraRecorder.startRecording(filePath, surfaceHolder.getSurface(), 15500L);
    }

    private void stopRecording() {
        cameraRecorder.stopRecording();
        // The recorder is released after stopping so a later recording starts from a fresh
        // recorder.
        cameraRecorder.releaseRecorder();
    }

    /**
     * Playback starts only once the video is prepared; nothing plays until the listener fires.
     */
    private void playVideo() {
        videoPreview.setVideoPath(filePath);
        videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoPreview.start();
            }
        });
        videoPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // resume reopens the video, which prepares it again and fires onPrepared, so the
                // review clip plays again after it ends.
                videoPreview.resume();
            }
        });
        videoPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                pauseVideo();
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
    }

    private void pauseVideo() {
        // suspend releases the media player; resume or a new setVideoPath is needed before the
        // video can play again.
        videoPreview.suspend();
    }

    /**
     * Writes at JPEG quality 100. Errors are caught here, and the file is removed so the caller
     * can check that it exists.
     */
    private void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                // A failed compress goes through the same cleanup as an I/O error, so the partial
                // file is removed.
                throw new IOException("compress failed");
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Deleting the file on failure is what lets callers use file.exists() as the success
            // check.
            file.delete();
        }
    }
}
