/*
 * Provides a confirmation dialog at the bottom of the screen, as wide as the screen. Its title,
 * message, optional check box and up to two buttons are built in code rather than from a layout.
 * Callers fill a Params object through AlertDialogBuilder or its alias Builder: create applies the
 * cancel flags, and show hands the dialog to a BaseActivity when the context is one. The dialog
 * keeps that same Params object, and onCreate builds the views, then applies title, message, check
 * box and both buttons from it. The button setters also write back into Params, so calls made
 * before the dialog is first created still take effect once onCreate runs.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 通用对话框
 */

public class CommonDialog extends Dialog {

    /**
     * The same object the builder holds, not a copy, so builder calls made after create but before
     * onCreate still change what onCreate reads.
     */
    private Params params;

    /**
     * These views stay null until buildContentView runs in onCreate; the public setters and
     * isCheckBoxChecked check for that.
     */
    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private ImageView buttonDivider;
    private CheckBox checkBox;

    public CommonDialog(@NonNull Params params) {
        super(params.context, R.style.Dialog_NoFrame);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setters below depend on the views built here, so they must run after setContentView.
        setContentView(buildContentView());
        //设置标题
        setTitle(params.title);
        //设置内容
        setMessage(params.message);
        // The check box is shown only when a text is given.
        if (!TextUtils.isEmpty(params.checkBoxText)) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(params.checkBoxText);
        }
        // The checked state is applied even when the box stays hidden, so isCheckBoxChecked
        // reports the requested value in either case.
        checkBox.setChecked(params.checkBoxChecked);
        //正面按钮点击处理
        setPositiveButton(params.positiveText, params.positiveListener);
        //反面按钮点击处理
        setNegativeButton(params.negativeText, params.negativeListener);
        //设置对话框出现的位置
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置对话框的宽度
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Builds the views in code: title, message, check box, then the negative and positive buttons
     * side by side with the divider between them.
     */
    private View buildContentView() {
        Context context = getContext();
        // Padding of 16 dp converted to pixels with the screen density. At density 2.0 that is 32
        // px around the content and as the message's top and bottom gap, and 16 px above and below
        // each button's text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        // setTextSize(float) takes scaled pixels, so the title is 18 sp.
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        messageView = new TextView(context);
        messageView.setPadding(0, padding, 0, padding);
        root.addView(messageView);

        checkBox = new CheckBox(context);
        checkBox.setVisibility(View.GONE);
        root.addView(checkBox);

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new TextView(context);
        negativeButton.setGravity(Gravity.CENTER);
        negativeButton.setPadding(0, padding / 2, 0, padding / 2);
        // Width 0 with weight 1 on both buttons splits the bar evenly between them; the divider
        // between them is a fixed 1 px wide line as tall as the bar.
        buttonBar.addView(negativeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonDivider = new ImageView(context);
        buttonDivider.setBackgroundColor(Color.LTGRAY);
        buttonBar.addView(buttonDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        positiveButton = new TextView(context);
        positiveButton.setGravity(Gravity.CENTER);
        positiveButton.setPadding(0, padding / 2, 0, padding / 2);
        buttonBar.addView(positiveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttonBar);

        return root;
    }

    /**
     * A null or empty title keeps the view's text. Calls made before onCreate are ignored
     * because titleView is still null.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (TextUtils.isEmpty(title) || titleView == null) {
            return;
        }

        titleView.setText(title);
    }

    /**
     * 设置内容
     * @param message 内容
     */
    public void setMessage(CharSequence message) {
        // Same rule as setTitle: an empty message, or a call made before onCreate, leaves the view
        // unchanged.
        if (TextUtils.isEmpty(message) || messageView == null) {
            return;
        }

        messageView.setText(message);
    }

    /**
     * 点击正面按钮后的处理
     * @param buttonText 按钮文本
     * @param listener 监听器
     */
    public void setPositiveButton(CharSequence buttonText, final DialogInterface.OnClickListener listener) {
        // The text and listener are stored first so that onCreate can apply them later if the view
        // does not exist yet.
        params.positiveText = buttonText;
        params.positiveListener = listener;
        if (positiveButton == null) {
            return;
        }
        // The button appears only when it has both text and a listener; text with a null listener,
        // for example, hides the button and the divider too.
        if (!TextUtils.isEmpty(buttonText) && listener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);
            positiveButton.setText(buttonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does not dismiss the dialog; the listener receives the dialog and
                    // must dismiss it itself if needed.
                    listener.onClick(CommonDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * 处理点击反面按钮的处理
     * @param buttonText 按钮文本
     * @param listener 监听器
     */
    public void setNegativeButton(CharSequence buttonText, final DialogInterface.OnClickListener listener) {
        params.negativeText = buttonText;
        params.negativeListener = listener;
        if (negativeButton == null) {
            return;
        }
        if (!TextUtils.isEmpty(buttonText) && listener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            // Both button setters write the shared divider, so the later call decides its
            // visibility. onCreate runs this setter last, so with only a positive button the
            // divider ends GONE, and with only a negative button it ends VISIBLE.
            buttonDivider.setVisibility(View.VISIBLE);
            negativeButton.setText(buttonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(CommonDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the check box set with setCheckBoxText is ticked.
     */
    public boolean isCheckBoxChecked() {
        // Before onCreate there is no check box, so the requested starting state from Params is
        // returned.
        return checkBox != null ? checkBox.isChecked() : params.checkBoxChecked;
    }

    public static class AlertDialogBuilder {

        /**
         * Filled by the setters and handed as it is to the dialog in create, so every dialog made
         * by one builder shares it.
         */
        private Params params = new Params();

        /**
         * 构造函数
         * @param context 上下文对象
         */
        public AlertDialogBuilder(Context context) {
            params.context = context;
        }

        /**
         * 设置标题
         * @param title 标题
         */
        public AlertDialogBuilder setTitle2(String title) {
            // Takes only a String, unlike the CharSequence and resource-id overloads of setTitle.
            params.title = title;
            return this;
        }

        public AlertDialogBuilder setTitle(int titleId) {
            // Resolves the resource at once through the builder's context, so a null context fails
            // here rather than in the dialog.
            params.title = params.context.getText(titleId);
            return this;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        /**
         * 设置内容
         * @param message 内容
         * @return 该构建器实例，用于链接调用
         */
        public AlertDialogBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId) {
            params.message = params.context.getText(messageId);
            return this;
        }

        /**
         * Same as setMessage(int).
         */
        public AlertDialogBuilder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        /**
         * Same as setMessage(CharSequence).
         */
        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        /**
         * 设置正面按钮
         * @param textId 按钮显示的文本
         * @param listener OnClickListener 监听器
         */
        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // The resource text is resolved now; the button still stays hidden unless the listener
            // is non-null.
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            // Both cancel flags default to false in Params, so without these calls the dialog is
            // not cancelled by the back key or by a touch outside it.
            params.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * A check box below the message, shown only when this is set.
         */
        public AlertDialogBuilder setCheckBoxText(int textId) {
            // Only a resource id is accepted; if the resulting text is empty, the check box stays
            // hidden.
            params.checkBoxText = params.context.getText(textId);
            return this;
        }

        public AlertDialogBuilder setCheckBoxChecked(boolean checked) {
            params.checkBoxChecked = checked;
            return this;
        }

        /**
         * 创建并返回这个对话框
         */
        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(params);
            // The cancel flags are applied here on the Dialog, not in onCreate, so they are in
            // force from the first show.
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            return dialog;
        }

        /**
         * 生成并显示对话框
         */
        public CommonDialog show() {
            CommonDialog dialog = create();

            // A BaseActivity gets the dialog through its own showDialog; any other context shows
            // it directly.
            if (params.context instanceof BaseActivity) {
                ((BaseActivity) params.context).showDialog(dialog);
            } else {
                dialog.show();
            }

            return dialog;
        }
    }

    /**
     * The same builder under its other name.
     */
    public static class Builder extends AlertDialogBuilder {

        public Builder(Context context) {
            super(context);
        }
    }

    /**
     * Holds everything the builder collects; its private fields can still be read by CommonDialog
     * and its builders because all are nested in the same class.
     */
    public static class Params {
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        public CharSequence positiveText = null;
        public DialogInterface.OnClickListener positiveListener = null;
        public CharSequence negativeText = null;
        public DialogInterface.OnClickListener negativeListener = null;
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
        public CharSequence checkBoxText = null;
        public boolean checkBoxChecked = false;
    }
}
