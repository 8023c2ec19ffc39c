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
     * Null or empty frames make setFrames fall back to defaultFrames.
     */
    private int[] frames;
    private String message;
    private ImageView imageView;
    private TextView textView;
    private ZallaTix.FrameAnimation frameAnimation;
    private int[] defaultFrames = new int[]{
            2131165716, 2131165717, 2131165718, 2131165719,
            2131165720, 2131165721, 2131165722, 2131165723,
            2131165724, 2131165725, 2131165726, 2131165727,
            2131165728, 2131165729, 2131165730, 2131165731,
            2131165732, 2131165733, 2131165734, 2131165735,
            2131165736, 2131165737, 2131165738, 2131165739
    };

    public LoadingDialog(Activity context, int[] frames, String message) {
        super(context, 2131624446);
        this.frames = frames;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427438);
        imageView = (ImageView) findViewById(R.id.loading_image);
        textView = (TextView) findViewById(R.id.loading_text);
        setFrames(frames);
        setMessage(message);
    }

    /**
     * Any running animation is stopped before it is replaced, so two never drive the same image.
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
     * A null message keeps the current text. A non-null one needs textView, so call this only
     * after onCreate.
     */
    public LoadingDialog setMessage(String message) {
        if (message != null) {
            this.message = message;
            textView.setText(message);
        }
        return this;
    }

    /**
     * The animation runs only while attached. The null check rebuilds it if it is missing.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (frameAnimation == null) {
            setFrames(frames);
        }
        frameAnimation.start();
    }

    /**
     * Detaching stops the animation and also dismisses the dialog, so a detached dialog is not
     * left open.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frameAnimation == null) {
            setFrames(frames);
        }
        frameAnimation.stop();
        dismiss();
    }
}
