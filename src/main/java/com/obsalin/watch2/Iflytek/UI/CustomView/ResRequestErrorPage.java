/*
 * Holds a loading panel, an empty-data panel and an error panel, all inflated from one layout, and
 * shows one of them at a time. showStateWithIcon hides the other two panels and sets the message
 * on the shown one. It starts the spinning loading icon only for the loading state and clears it
 * for the others. showState is the same call without an error image. A state other than the three
 * constants changes nothing. The retry button has one fixed click handler that forwards to
 * whatever listener is set at click time, so the listener can be set or replaced after
 * construction.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

public class ResRequestErrorPage extends FrameLayout {

    public static final int STATE_LOADING = 0;
    public static final int STATE_EMPTY_DATA = 1;
    public static final int STATE_ERROR = 2;

    private LinearLayout loadingLayout;
    private LinearLayout dataLayout;
    private LinearLayout errorLayout;
    private ImageView loadingIcon;
    private Animation rotateAnimation;
    private Button retryButton;
    private ImageView errorImage;

    private TextView emptyText;
    private TextView loadingText;
    private TextView errorText;

    private OnClickListener retryListener;

    public ResRequestErrorPage(@NonNull Context context) {
        this(context, null);
    }

    public ResRequestErrorPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated into this view before initViews, which finds the child views
        // by id.
        inflate(context, R.layout.view_res_request_error_page, this);
        initViews();
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.layout_loading_page);
        dataLayout = findViewById(R.id.layout_empty_data_page);
        errorLayout = findViewById(R.id.layout_error_page);
        retryButton = findViewById(R.id.btn_retry);
        loadingIcon = findViewById(R.id.iv_loading_icon);
        errorImage = findViewById(R.id.iv_error_image);

        // Pivots at half the icon's width and height so it spins about its center, making one
        // linear turn per 500 ms and repeating until cleared. Ending at 359 degrees keeps the last
        // frame from matching the first.
        rotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        emptyText = findViewById(R.id.tv_no_data_message);
        loadingText = findViewById(R.id.tv_loading_message);
        errorText = findViewById(R.id.tv_error_message);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (retryListener != null) {
                    retryListener.onClick(view);
                }
            }
        });
    }

    /**
     * May be null, in which case clicks on the retry button do nothing.
     */
    public void setBtnRetryOnClickListener(OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    public void showState(int state, String message) {
        showStateWithIcon(state, message, 0);
    }

    public void showStateWithIcon(int state, String message, int resID) {
        switch (state) {
            case STATE_ERROR:
                loadingLayout.setVisibility(GONE);
                dataLayout.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                loadingIcon.clearAnimation();
                errorText.setText(message);
                // An id of 0, which showState passes, keeps the image already shown.
                if (resID != 0) {
                    errorImage.setImageResource(resID);
                }
                break;

            case STATE_EMPTY_DATA:
                loadingLayout.setVisibility(GONE);
                dataLayout.setVisibility(VISIBLE);
                errorLayout.setVisibility(GONE);
                loadingIcon.clearAnimation();
                emptyText.setText(message);
                break;
            case STATE_LOADING:
                loadingLayout.setVisibility(VISIBLE);
                dataLayout.setVisibility(GONE);
                errorLayout.setVisibility(GONE);
                // The rotation runs until a later error or empty state clears it.
                loadingIcon.startAnimation(rotateAnimation);
                loadingText.setText(message);
                break;
        }
    }
}
