/*
 * Shows a bottom-anchored, full-width notice with a title, a body text and up to two buttons.
 * Builder collects the values into Params, create() builds the dialog with its cancel flags, and
 * onCreate binds the views and applies the stored values. Builder.show() hands the dialog to
 * BaseActivity.showDialog when the context is a BaseActivity and otherwise shows it directly.
 * Button clicks go to the caller's listener with the button constant and do not dismiss the
 * dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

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

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class NoticeDialog extends Dialog {

    private Params params;
    private TextView titleView, contentView;
    private TextView positiveButton, negativeButton;
    private ImageView buttonDivider;

    /**
     * Stores the params only; the views are bound and filled later, in onCreate.
     */
    public NoticeDialog(Params params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);

        titleView = findViewById(R.id.tv_dialog_title);
        contentView = findViewById(R.id.tv_notice_content);
        positiveButton = findViewById(R.id.tv_positive_button);
        negativeButton = findViewById(R.id.tv_negative_button);
        buttonDivider = findViewById(R.id.iv_button_divider);

        // Title and content are set first, then the positive and negative calls fix the divider.
        // The divider stays visible only when both buttons have text and a listener. Builder never
        // sets a negative button, so through it the negative button and the divider are hidden.
        setTitle(params.title);
        setContent(params.content);
        setPositiveButton(params.positiveText, params.positiveListener);
        setNegativeButton(params.negativeText, params.negativeListener);

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Overrides Dialog.setTitle to write into the custom title view. An empty or null title keeps
     * the layout's text, and before onCreate the view is null, so the call does nothing.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Follows the same rules as setTitle for the body text: empty input or an unbound view leaves
     * it unchanged.
     */
    public void setContent(CharSequence content) {
        if (!TextUtils.isEmpty(content)) {
            if (contentView != null) {
                contentView.setText(content);
            }
        }
    }

    /**
     * Empty text or a null listener hides the button and the divider; otherwise it sets the text
     * and reports clicks as BUTTON_POSITIVE. Unlike setTitle, this method needs the views bound by
     * onCreate.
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
                    listener.onClick(NoticeDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    /**
     * Mirror of setPositiveButton that reports BUTTON_NEGATIVE.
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
                    listener.onClick(NoticeDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
    }

    /**
     * Filled only through Builder. The cancel flags default to false and Builder has no setters
     * for them, so dialogs it builds cannot be cancelled by back or by an outside touch.
     */
    public static class Params {
        private Context context = null;

        private CharSequence title = null;
        private CharSequence content = null;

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

        /**
         * Accepts only a String, though the stored field accepts any CharSequence.
         */
        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            params.content = content;
            return this;
        }

        /**
         * Looks the text up immediately, so the context given to the constructor must be non-null.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        /**
         * Dialogs created from the same Builder share one Params object.
         */
        public NoticeDialog create() {
            NoticeDialog dialog = new NoticeDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);

            return dialog;
        }

        public NoticeDialog show() {
            NoticeDialog dialog = create();
            // A BaseActivity context routes the dialog through its own showDialog; any other
            // context shows it directly.
            if (params.context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) params.context;
                activity.showDialog(dialog);
            } else {
                dialog.show();
            }

            return dialog;
        }
    }

}
