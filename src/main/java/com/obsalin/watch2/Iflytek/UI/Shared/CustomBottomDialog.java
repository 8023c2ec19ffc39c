/*
 * Shows a full-width dialog pinned to the bottom of the screen. It has a title, a plain or
 * link-enabled message, an optional checkbox with a caption and up to two text actions. Builder
 * collects the values into Params. create() applies the cancel settings, and show() either hands
 * the dialog to a BaseActivity's showDialog or shows it directly. onCreate inflates the layout,
 * pushes the Params values into the views, then widens the window and moves it to the bottom;
 * isChecked lets the caller read the checkbox once the views exist.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 自定义底部对话框
 */
public class CustomBottomDialog extends Dialog
{
    /**
     * Same object the Builder filled; read in onCreate and again for the context used to resolve
     * colors.
     */
    private Params params;
    private TextView titleView;
    private TextView messageView;
    private TextView subtitleView;
    private TextView positiveView;
    private TextView negativeView;
    private ImageView actionDivider;
    private CheckBox checkBox;

    public CustomBottomDialog(Params params)
    {
        super(params.context, R.style.MessageDialogTheme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_bottom);
        titleView = findViewById(R.id.title_text);
        messageView = findViewById(R.id.message_text);
        subtitleView = findViewById(R.id.subtitle_text);
        positiveView = findViewById(R.id.confirm_text);
        negativeView = findViewById(R.id.cancel_text);
        actionDivider = findViewById(R.id.action_divider);
        checkBox = findViewById(R.id.check_box);

        // 设置对话框信息内容
        setTitle(params.title);
        // Both message forms are applied. Java picks each overload by the field's declared type,
        // and the SpannableString call comes last, so when both a plain message and a span are
        // set, the span is what shows.
        setMessage(params.message);
        // Defaults to Gravity.START unless the Builder set another gravity.
        setMessageGravity(params.messageGravity);
        setMessage(params.messageSpan);
        // The checkbox stays hidden unless Builder.setCheckBox was called, which both shows it and
        // sets its starting state.
        setCheckBoxVisible(params.checkBoxVisible, params.checkBoxChecked);
        // The caption goes into the subtitle view, which is hidden when no caption was given.
        setSubtitle(params.checkBoxText);
        // 设置对话框按钮信息
        setPositiveButton(params.positiveText, params.positiveListener);
        // Both action setters write the shared actionDivider, so this later call decides its final
        // state: with a positive action but no negative one, the divider ends hidden.
        setNegativeButton(params.negativeText, params.negativeListener);
        // 设置对话框大小和位置
        Window window = getWindow();
        // Bottom gravity together with a MATCH_PARENT width makes the dialog span the full screen
        // width along the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // An empty title leaves the layout's default text in place.
        if (!TextUtils.isEmpty(title) && titleView != null)
        {
            titleView.setText(title);
        }
    }

    public void setMessage(CharSequence message)
    {
        // An empty message is ignored, so the view keeps its layout text instead of being hidden.
        if (!TextUtils.isEmpty(message) && messageView != null)
        {
            messageView.setText(message);
        }
    }

    public void setMessageGravity(int messageGravity)
    {
        if (messageView != null)
        {
            messageView.setGravity(messageGravity);
        }
    }

    public void setMessage(SpannableString messageSpan)
    {
        if (!TextUtils.isEmpty(messageSpan) && messageView != null)
        {
            // LinkMovementMethod makes clickable spans in the text respond to taps, and the
            // transparent highlight keeps a tapped span from being painted with a highlight
            // background.
            messageView.setText(messageSpan);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setHighlightColor(params.context.getResources().getColor(android.R.color.transparent));
        }
    }

    public void setCheckBoxVisible(boolean isVisible, boolean checked)
    {
        if (checkBox != null)
        {
            if (isVisible)
            {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(checked);
            }
            else
            {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the checkbox directly, so call it only after onCreate has found the views.
     */
    public boolean isChecked()
    {
        return checkBox.isChecked();
    }

    public void setSubtitle(CharSequence subtitle)
    {
        if (subtitleView != null)
        {
            // An empty caption hides the subtitle view rather than leaving blank space.
            if (!TextUtils.isEmpty(subtitle))
            {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            }
            else
            {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    public void setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        // An action needs both text and a listener; if either is missing, the view and the divider
        // are hidden. The listener receives this dialog and BUTTON_POSITIVE and must dismiss the
        // dialog itself if it should close.
        if (!TextUtils.isEmpty(text) && listener != null)
        {
            positiveView.setVisibility(View.VISIBLE);
            actionDivider.setVisibility(View.VISIBLE);
            positiveView.setText(text);
            positiveView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onClick(CustomBottomDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        else
        {
            positiveView.setVisibility(View.GONE);
            actionDivider.setVisibility(View.GONE);
        }
    }

    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        // Same rule as the positive action, reporting BUTTON_NEGATIVE; since it runs second in
        // onCreate, its branch decides whether actionDivider ends visible.
        if (!TextUtils.isEmpty(text) && listener != null)
        {
            negativeView.setVisibility(View.VISIBLE);
            actionDivider.setVisibility(View.VISIBLE);
            negativeView.setText(text);
            negativeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onClick(CustomBottomDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        else
        {
            negativeView.setVisibility(View.GONE);
            actionDivider.setVisibility(View.GONE);
        }
    }

    // 对话框信息参数
    public static class Params
    {
        /**
         * Defaults: no title or message, START gravity, and a checkbox that is hidden and
         * unchecked.
         */
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private SpannableString messageSpan = null;
        private int messageGravity = Gravity.START;
        private boolean checkBoxChecked = false;
        private boolean checkBoxVisible = false;
        private CharSequence checkBoxText = null;
        public CharSequence positiveText = null;
        public DialogInterface.OnClickListener positiveListener = null;
        public CharSequence negativeText = null;
        public DialogInterface.OnClickListener negativeListener = null;
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
        public DialogInterface.OnCancelListener cancelListener = null;
    }

    // 对话框构造器
    public static class Builder
    {
        // 对话框信息参数
        private Params params = new Params();

        public Builder(Context context)
        {
            params.context = context;
        }

        public Builder setTitle(String title)
        {
            params.title = title;
            return this;
        }

        public Builder setTitle(int titleId)
        {
            params.title = params.context.getText(titleId);
            return this;
        }

        /**
         * An argument whose static type is SpannableString resolves to the SpannableString
         * overload below and is stored as messageSpan instead.
         */
        public Builder setMessage(CharSequence message)
        {
            params.message = message;
            return this;
        }

        public Builder setMessage(int messageId)
        {
            params.message = params.context.getText(messageId);
            return this;
        }

        /**
         * Stored separately from the plain message; onCreate applies it last, so it wins when both
         * are set.
         */
        public Builder setMessage(SpannableString message)
        {
            params.messageSpan = message;
            return this;
        }

        public Builder setMessageGravity(int gravity)
        {
            params.messageGravity = gravity;
            return this;
        }

        /**
         * Calling this at all makes the checkbox visible; the argument only chooses whether it
         * starts checked.
         */
        public Builder setCheckBox(boolean checked)
        {
            params.checkBoxVisible = true;
            params.checkBoxChecked = checked;
            return this;
        }

        public Builder setCheckBoxText(int textId)
        {
            params.checkBoxText = params.context.getText(textId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
        {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            params.cancelListener = listener;
            return this;
        }

        /**
         * The cancel listener is set only when one was given; the views do not exist until the
         * dialog is shown.
         */
        public CustomBottomDialog create()
        {
            CustomBottomDialog dialog = new CustomBottomDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            if (params.cancelListener != null)
            {
                dialog.setOnCancelListener(params.cancelListener);
            }
            return dialog;
        }

        public CustomBottomDialog show()
        {
            CustomBottomDialog dialog = create();
            // With a BaseActivity context, showing goes through that activity's showDialog; any
            // other context shows the dialog directly.
            if (params.context instanceof BaseActivity)
            {
                final BaseActivity activity = (BaseActivity)params.context;
                activity.showDialog(dialog);
            }
            else
            {
                dialog.show();
            }
            return dialog;
        }
    }
}
