/*
 * Shows a bottom-anchored, full-width confirmation with a reward application's title and integral
 * cost, filled from a Params object that Builder assembles. The views exist only after onCreate,
 * so the bind and button setters run from there rather than from the constructor; calling them
 * earlier would hit null views. Button taps are forwarded to the supplied listeners as
 * BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog does not dismiss itself.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;
import com.obsalin.watch2.Iflytek.R;

public class RewardApplyDialog extends Dialog {

    /**
     * Read once, in onCreate; changing it after the dialog has been created does not reach the
     * views.
     */
    private Params builder;

    private TextView titleText;
    private TextView integralText;
    private TextView positiveButton;
    private TextView negativeButton;
    private ImageView buttonDivider;

    public RewardApplyDialog(Params builder) {
        super(builder.context, R.style.ChooseAgeBandDialog);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_apply);

        titleText = findViewById(R.id.txt_apply_cfm_title);
        integralText = findViewById(R.id.txt_apply_cfm_integral);
        positiveButton = findViewById(R.id.txt_apply_positive);
        negativeButton = findViewById(R.id.txt_apply_cancel);
        buttonDivider = findViewById(R.id.divider_apply_mid);

        bindApplyInfo(builder.applyInfo);
        setPositiveButton(builder.positiveText, builder.positiveListener);
        setNegativeButton(builder.negativeText, builder.negativeListener);

        Window dialogWindow = getWindow();
        // Anchors the window to the bottom edge and stretches it to full width; the attributes
        // only take effect once they are written back with setAttributes.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    public void bindApplyInfo(RewardApplyInfo info) {
        if (info != null) {
            // Fills hints rather than text, so these strings show only while the views hold no
            // text; a null info leaves both views blank.
            titleText.setHint(String.format(getContext().getString(R.string.reward_apply_cfm_title), info.getTitle()));
            integralText.setHint(String.format(getContext().getString(R.string.reward_apply_cfm_integral), info.getIntegralConsume()));
        }
    }

    public void setPositiveButton(CharSequence text, final OnClickListener listener) {
        // A button is shown only when it has both a non-empty label and a listener; otherwise it
        // and the divider are hidden. Both buttons share the divider, so whichever setter runs
        // last decides whether it shows, and in onCreate that is the negative one.
        if (!TextUtils.isEmpty(text) && listener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);
            positiveButton.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives this dialog, so it can dismiss it.
                    listener.onClick(RewardApplyDialog.this, BUTTON_POSITIVE);
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    public void setNegativeButton(CharSequence text, final OnClickListener listener) {
        if (!TextUtils.isEmpty(text) && listener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);
            negativeButton.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(RewardApplyDialog.this, BUTTON_NEGATIVE);
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    public static class Builder {
        private Params params = new Params();

        public Builder(Context context) {
            this.params.context = context;
        }

        public Builder setApplyInfo(RewardApplyInfo info) {
            params.applyInfo = info;
            return this;
        }

        public Builder setPositiveButton(int textId, final OnClickListener listener) {
            // The label is resolved from the resource at once, which relies on the context the
            // constructor has already stored.
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Both cancel flags default to false, so unless they are set the dialog closes neither on
         * back nor on an outside tap.
         */
        public RewardApplyDialog create() {
            RewardApplyDialog dialog = new RewardApplyDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            return dialog;
        }

        public RewardApplyDialog show() {
            RewardApplyDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    public static class Params {
        private Context context = null;

        private RewardApplyInfo applyInfo;

        public CharSequence positiveText = null;
        public OnClickListener positiveListener = null;

        public CharSequence negativeText = null;
        public OnClickListener negativeListener = null;

        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
    }
}
