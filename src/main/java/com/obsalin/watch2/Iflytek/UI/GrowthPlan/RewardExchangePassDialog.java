/*
 * Shows a bottom-anchored, full-width confirmation dialog for a reward exchange, filled from a
 * RewardApplyInfo and up to two buttons. Callers fill a Params object through the nested Builder,
 * whose create() builds the dialog and applies the cancel flags. The views are bound only when
 * onCreate runs on show, and the stored info and button settings are applied at that point. Button
 * clicks are forwarded to the caller's DialogInterface listener with the dialog and the button
 * constant; the dialog does not dismiss itself.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import com.obsalin.watch2.Iflytek.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;

public class RewardExchangePassDialog extends Dialog {

    /**
     * Holds everything collected by Builder; it is read once in onCreate to fill the views.
     */
    private Params params;

    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton, negativeButton;
    private ImageView buttonDivider;

    /**
     * Only stores the params, because the views do not exist yet and nothing can be applied here.
     */
    public RewardExchangePassDialog(Params params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_exchange_pass);

        titleView = findViewById(R.id.tv_reward_title);
        messageView = findViewById(R.id.tv_reward_message);
        positiveButton = findViewById(R.id.tv_positive_button);
        negativeButton = findViewById(R.id.tv_negative_button);
        buttonDivider = findViewById(R.id.iv_button_divider);

        // Positive is applied before negative, and both toggle the shared divider, so the negative
        // call decides its final state. The divider stays visible only when both buttons have text
        // and a listener. Builder never sets the negative text, so through it the negative button
        // and the divider are always hidden.
        setApplyInfo(params.info);
        setPositiveButton(params.positiveText, params.positiveListener);
        setNegativeButton(params.negativeText, params.negativeListener);

        // Window attributes are set after setContentView so the dialog sits at the bottom of the
        // screen and spans its full width.
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Formats the title and the integral consume amount into string resources and shows them as
     * the two views' hints. A null info leaves the layout's defaults. This needs the views bound
     * by onCreate.
     */
    public void setApplyInfo(RewardApplyInfo info) {
        if (info == null)
            return;

        titleView.setHint(String.format(getContext().getString(R.string.reward_exchange_title_format), info.getTitle()));
        messageView.setHint(String.format(getContext().getString(R.string.after_sale_out_of_warranty_title), info.getIntegralConsume()));
    }

    /**
     * Empty or null text, or a missing listener, hides both the button and the divider. Otherwise
     * it shows the text and forwards clicks as BUTTON_POSITIVE. The listener must dismiss the
     * dialog itself if that is wanted.
     */
    public void setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);

            positiveButton.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(RewardExchangePassDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    /**
     * Follows the same rules as setPositiveButton but reports BUTTON_NEGATIVE. It runs last in
     * onCreate, so its result fixes the divider's visibility.
     */
    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);

            negativeButton.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(RewardExchangePassDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
    }

    /**
     * Plain holder filled by Builder. Both cancel flags default to false, so a dialog from Builder
     * cannot be closed by back or by an outside touch unless they are enabled.
     */
    public static class Params {
        private Context context = null;
        private RewardApplyInfo info;

        public CharSequence positiveText = null;
        public DialogInterface.OnClickListener positiveListener = null;

        public CharSequence negativeText = null;
        public DialogInterface.OnClickListener negativeListener = null;

        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
    }

    public static class Builder {
        private Params params;

        public Builder(Context context) {
            super();
            params = new Params();
            params.context = context;
        }

        public Builder setApplyInfo(RewardApplyInfo info) {
            params.info = info;
            return this;
        }

        /**
         * Resolves the text resource immediately through the stored context, so the context given
         * to Builder must be non-null.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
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
         * Each call wraps the same Params object, so dialogs created from one Builder share its
         * settings.
         */
        public RewardExchangePassDialog create() {
            RewardExchangePassDialog dialog = new RewardExchangePassDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);

            return dialog;
        }

        /**
         * Showing triggers onCreate, which is where the params reach the views.
         */
        public RewardExchangePassDialog show() {
            RewardExchangePassDialog dialog = create();
            dialog.show();

            return dialog;
        }
    }

}
