/*
 * Shows a toast-like message as a Dialog tied to an activity. It sits near the bottom, does not
 * dim the screen and lets touches outside it pass to the window behind. create() records the
 * activity weakly and stores the text, and show() displays it only while that activity is alive. A
 * static reference keeps at most one such toast visible. Each toast closes itself three seconds
 * after its content is first created, or when tapped.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CustomToast extends Dialog {
    private CharSequence message;
    /**
     * Held weakly, so the toast does not keep its activity reachable. Once the activity is
     * collected, get() returns null and show() and dismiss() do nothing.
     */
    private WeakReference<Activity> activityRef;

    /**
     * The string is resolved right away through the activity, so the stored message is plain text.
     */
    public static CustomToast create(Activity activity, int messageRes) {
        return create(activity, activity.getString(messageRes));
    }

    public static CustomToast create(Activity activity, CharSequence message) {
        CustomToast toast = new CustomToast(activity);
        toast.activityRef = new WeakReference<Activity>(activity);
        toast.message = message;
        return toast;
    }

    private CustomToast(Context context) {
        super(context);

        message = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_toast);

        ConstraintLayout layout = findViewById(R.id.layout_toast_root);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView text = findViewById(R.id.tv_toast_text);
        text.setText(message);

        // The timer starts when onCreate runs, which happens only on the instance's first show.
        // Showing the same instance again does not restart the three-second countdown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // NOT_TOUCH_MODAL sends touches outside the toast's bounds to the window behind, so the
        // underlying screen stays usable.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setBackgroundDrawableResource(R.color.toast_window_background);
        window.setWindowAnimations(R.style.toast_animation);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A vertical margin of 0.3 lifts the bottom-gravity window by 30% of the screen height; on
        // a 2000 px tall screen that is 600 px above the bottom edge.
        layoutParams.verticalMargin = 0.3f;
        window.setAttributes(layoutParams);
    }

    /**
     * Static, so it is shared across all activities. It holds the last toast that actually showed,
     * until that toast is dismissed.
     */
    private static CustomToast currentToast = null;
    @Override
    public void show() {

        // Only one toast is on screen at a time.
        if (currentToast != null) {
            // This runs before the activity check, so a toast that ends up not showing still
            // removes the one on screen. When this same instance is already current, it dismisses
            // itself and then shows again.
            currentToast.dismiss();
        }

        if (activityRef != null) {
            Activity activity = activityRef.get();
            // A finishing or destroyed activity can no longer host a window, so the toast is not
            // shown and currentToast keeps its cleared value.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                currentToast = this;
                super.show();
            }
        }
    }

    @Override
    public void dismiss() {
        if (currentToast == this) {
            // The static slot is cleared even when the window is not actually closed below, so a
            // later toast never tries to dismiss this one again.
            currentToast = null;
        }
        // Does nothing unless the toast is showing and its activity is not destroyed. A timer
        // firing after the activity is destroyed is therefore a no-op.
        if (isShowing()) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isDestroyed()) {
                    super.dismiss();
                }
            }
        }
    }
}
