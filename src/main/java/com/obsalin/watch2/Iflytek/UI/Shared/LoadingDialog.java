/*
 * Shows a dialog with a frame-by-frame image animation, driven by ZallaTix.FrameAnimation, and an
 * optional message. onCreate binds the views and builds the animation from the given frames, or
 * from the 24 default frames when none are given. The animation starts when the window is
 * attached; on detach it stops and the dialog is dismissed. setFrames and setMessage use the views
 * found in onCreate, so they must run after it.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

/**
 * Loading
 */
public class LoadingDialog extends Dialog {
    /**
     * As passed to the constructor; null or empty makes setFrames use defaultFrames instead.
     */
    private int[] frames;
    private String message;
    private ImageView imageView;
    private TextView textView;
    private ZallaTix.FrameAnimation frameAnimation;
    private int[] defaultFrames = new int[]{
            R.drawable.loading_frame_01, R.drawable.loading_frame_02, R.drawable.loading_frame_03, R.drawable.loading_frame_04,
            R.drawable.loading_frame_05, R.drawable.loading_frame_06, R.drawable.loading_frame_07, R.drawable.loading_frame_08,
            R.drawable.loading_frame_09, R.drawable.loading_frame_10, R.drawable.loading_frame_11, R.drawable.loading_frame_12,
            R.drawable.loading_frame_13, R.drawable.loading_frame_14, R.drawable.loading_frame_15, R.drawable.loading_frame_16,
            R.drawable.loading_frame_17, R.drawable.loading_frame_18, R.drawable.loading_frame_19, R.drawable.loading_frame_20,
            R.drawable.loading_frame_21, R.drawable.loading_frame_22, R.drawable.loading_frame_23, R.drawable.loading_frame_24
    };

    public LoadingDialog(Activity context, int[] frames, String message) {
        super(context, R.style.custom_dialog_theme);
        this.frames = frames;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        imageView = findViewById(R.id.loading_image);
        textView = findViewById(R.id.loading_text);
        setFrames(frames);
        setMessage(message);
    }

    /**
     * Stops and discards any current animation first, so only one animation drives imageView. An
     * empty or null array falls back to defaultFrames but leaves this.frames as it was.
     */
    public LoadingDialog setFrames(int[] frames) {
        if (frameAnimation != null) {
            frameAnimation.stop();
            frameAnimation = null;
        }
        if (frames == null || frames.length == 0) {
            frameAnimation = new ZallaTix.FrameAnimation(imageView, defaultFrames, 100, null);
        } else {
            this.frames = frames;
            frameAnimation = new ZallaTix.FrameAnimation(imageView, frames, 100, null);
        }
        return this;
    }

    /**
     * A null message keeps the previous text; a non-null one is stored and shown right away.
     */
    public LoadingDialog setMessage(String message) {
        if (message != null) {
            this.message = message;
            textView.setText(message);
        }
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the animation from the stored frames if none exists yet, so start() always has an
        // object to call.
        if (frameAnimation == null) {
            setFrames(frames);
        }
        frameAnimation.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frameAnimation == null) {
            setFrames(frames);
        }
        // Detaching both stops the animation and dismisses the dialog.
        frameAnimation.stop();
        dismiss();
    }
}
