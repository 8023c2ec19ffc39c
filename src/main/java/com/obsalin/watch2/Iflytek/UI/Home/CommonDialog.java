package com.obsalin.watch2.Iflytek.UI.Home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 通用对话框
 */

public class CommonDialog extends Dialog {

    /**
     * All content comes from Params and is applied in onCreate, because the views do not exist
     * before then.
     */
    private Params params;

    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private ImageView buttonDivider;

    /**
     * params.context must be set, since it is passed straight to Dialog.
     */
    public CommonDialog(@NonNull Params params) {
        super(params.context, R.style.Dialog_NoFrame);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setters below depend on the views found here, so they must run after setContentView.
        setContentView(R.layout.layout_dialog_common);
        //获取标题控件
        titleView = (TextView) findViewById(R.id.title);
        //获取内容控件
        messageView = (TextView) findViewById(R.id.message);
        //获取正面按钮控件
        positiveButton = (TextView) findViewById(R.id.positive_button);
        //获取反面按钮控件
        negativeButton = (TextView) findViewById(R.id.negative_button);
        //获取按钮分隔线
        buttonDivider = (ImageView) findViewById(R.id.img_button_divider);
        //设置标题
        setTitle(params.title);
        //设置内容
        setMessage(params.message);
        //正面按钮点击处理
        setPositiveButton(params.positiveText, params.positiveListener);
        //反面按钮点击处理
        setNegativeButton(params.negativeText, params.negativeListener);
        //设置对话框出现的位置
        Window dialogWindow = getWindow();
        // Bottom gravity and MATCH_PARENT width make this a full-width sheet at the screen bottom.
        // The attributes must be written back with setAttributes for the width to take effect.
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置对话框的宽度
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * A null or empty title keeps the layout's text. Calls made before onCreate are ignored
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
        // Same rule as setTitle: empty input or a call before onCreate leaves the layout text.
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
        // The button is shown only when both text and listener are given. The divider is shared by
        // both buttons, so the last call decides it. onCreate calls the negative setter second, so
        // a missing negative button hides the divider even when the positive one is shown.
        if (!TextUtils.isEmpty(buttonText) && listener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);
            positiveButton.setText(buttonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is not dismissed here; the listener has to dismiss it itself.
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
        if (!TextUtils.isEmpty(buttonText) && listener != null) {
            negativeButton.setVisibility(View.VISIBLE);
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
     * Fields with no setter here keep the Params defaults: no negative button, not cancelable, not
     * closed by outside touch.
     */
    public static class Builder {

        private Params params = new Params();

        /**
         * 构造函数
         * @param context 上下文对象
         */
        public Builder(Context context) {
            params.context = context;
        }

        /**
         * 设置标题
         * @param title 标题
         */
        public Builder setTitle2(String title) {
            params.title = title;
            return this;
        }

        /**
         * 设置内容
         * @param message 内容
         * @return 该构建器实例，用于链接调用
         */
        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * 设置正面按钮
         * @param textId 按钮显示的文本
         * @param listener OnClickListener 监听器
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // The text is resolved now through the context, so textId must be a valid string
            // resource.
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        /**
         * 创建并返回这个对话框
         */
        public CommonDialog create() {
            // The dialog holds the same Params object. Builder calls made after create but before
            // the first show still reach it, because the dialog reads Params in onCreate.
            CommonDialog dialog = new CommonDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            return dialog;
        }

        /**
         * 生成并显示对话框
         */
        public CommonDialog show() {
            CommonDialog dialog = create();

            // Inside a BaseActivity the dialog is handed to its showDialog. Any other context
            // shows it directly.
            if (params.context instanceof BaseActivity) {
                ((BaseActivity) params.context).showDialog(dialog);
            } else {
                dialog.show();
            }

            return dialog;
        }
    }

    public static class Params {
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        public CharSequence positiveText = null;
        public DialogInterface.OnClickListener positiveListener = null;
        public CharSequence negativeText = null;
        public DialogInterface.OnClickListener negativeListener = null;
        /**
         * With both flags false, neither back nor an outside touch closes the dialog.
         */
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
    }
}
