/*
 * Shows a full-width bottom dialog with a title, an optional message and a text field, then raises
 * the soft keyboard shortly after creation. Builder collects the texts, input limits and listeners
 * into Params. create() applies the cancel flag and the outside-touch setting, and onCreate pushes
 * the rest into the views. Submitting goes through OnInputListener, which receives the current
 * field text, and is gated by params.minLength both for the keyboard's done action and for the
 * confirm view. The cancel view reports BUTTON_NEGATIVE through a standard DialogInterface
 * listener.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

/**
 * 自定义输入框对话框
 */
public class CustomInputDialog extends Dialog
{
    /**
     * Same object the Builder filled; the submit handlers read minLength from it at submit time.
     */
    private Params params;
    private TextView titleView;
    private TextView messageView;
    private TextView positiveView;
    private TextView cancelView;
    private EditText inputField;
    private ImageView actionDivider;

    public CustomInputDialog(Params params)
    {
        super(params.context, R.style.MessageDialogTheme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_input);
        titleView = findViewById(R.id.title_text);
        messageView = findViewById(R.id.message_text);
        positiveView = findViewById(R.id.confirm_text);
        cancelView = findViewById(R.id.cancel_text);
        inputField = findViewById(R.id.input_field);
        actionDivider = findViewById(R.id.action_divider);

        // 设置对话框信息内容
        setTitle(params.title);
        setMessage(params.message);
        setHint(params.hint);
        // The watcher is attached before setInputText, so it also sees the initial text being
        // placed.
        addTextWatcher(params.textWatcher);
        setInputText(params.inputText);
        setInputType(params.inputType);
        // The length filter is installed after the initial text is set, so a prefilled text longer
        // than maxLength is not cut by it; only later edits are limited.
        setMaxLength(params.maxLength);
        // 设置对话框按钮信息
        setPositiveButton(params.positiveText, params.positiveListener);
        // The positive text becomes the keyboard's done-action label rather than a visible view,
        // while params.negativeText and its listener fill the confirm view; both paths submit the
        // field text under the same minLength rule.
        setNegativeButton(params.negativeText, params.negativeListener);
        // The cancel view and the confirm view share actionDivider, and this call runs last, so
        // the divider's final visibility follows whether cancel text and a listener were given.
        setCancelButton(params.cancelText, params.cancelListener);
        // 设置对话框大小和位置
        Window window = getWindow();
        // Bottom gravity with a MATCH_PARENT width makes the dialog span the screen width along
        // its bottom edge.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        // 弹出软键盘
        Handler handler = new Handler();
        // Delayed by 100 ms so the keyboard request runs after onCreate has returned and the
        // dialog is being shown.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputField, 0);
            }
        }, 100);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        if (!TextUtils.isEmpty(title) && titleView != null)
        {
            titleView.setText(title);
        }
    }

    public void setMessage(CharSequence message)
    {
        // Unlike the title, an empty message hides its view.
        if (!TextUtils.isEmpty(message) && messageView != null)
        {
            messageView.setText(message);
        }
        else if (messageView != null)
        {
            messageView.setVisibility(View.GONE);
        }
    }

    public void setHint(CharSequence hint)
    {
        if (!TextUtils.isEmpty(hint) && inputField != null)
        {
            inputField.setHint(hint);
        }
    }

    public void setInputText(CharSequence text)
    {
        if (!TextUtils.isEmpty(text) && inputField != null)
        {
            // Moves the cursor to the end of the prefilled text so typing appends to it.
            inputField.setText(text);
            inputField.setSelection(text.length());
        }
    }

    public void setInputType(int type)
    {
        if (inputField != null)
        {
            inputField.setInputType(type);
        }
    }

    public void setMaxLength(int maxLength)
    {
        // Replaces any existing filters with a single length filter; zero or a negative value
        // leaves the field unlimited.
        if (inputField != null && maxLength > 0)
        {
            inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
    }

    public void setPositiveButton(CharSequence text, final OnInputListener listener)
    {
        // Needs the field, a non-empty text and a listener; otherwise the keyboard keeps its
        // default action and no submit handler is attached.
        if (inputField != null && !TextUtils.isEmpty(text) && listener != null)
        {
            inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputField.setImeActionLabel(text, EditorInfo.IME_ACTION_DONE);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        // A minLength of 0 disables the check. With minLength 4, "abc" (3 chars)
                        // is silently ignored and "abcd" reaches the listener; either way the
                        // dialog stays open unless the listener dismisses it.
                        if (params.minLength == 0 || inputField.getText().toString().length() >= params.minLength)
                        {
                            listener.onInput(CustomInputDialog.this, inputField.getText().toString());
                        }
                    }
                    // Returns true for every editor action, so the keyboard's default handling of
                    // each action is consumed here.
                    return true;
                }
            });
        }
    }

    public void setNegativeButton(CharSequence text, final OnInputListener listener)
    {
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
                    // Same length gate as the keyboard action, reading the field text at click
                    // time.
                    if (params.minLength == 0 || inputField.getText().toString().length() >= params.minLength)
                    {
                        listener.onInput(CustomInputDialog.this, inputField.getText().toString());
                    }
                }
            });
        }
        else
        {
            positiveView.setVisibility(View.GONE);
            actionDivider.setVisibility(View.GONE);
        }
    }

    public void setCancelButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        // Needs both text and a listener; otherwise the cancel view and the divider are hidden.
        if (!TextUtils.isEmpty(text) && listener != null)
        {
            cancelView.setVisibility(View.VISIBLE);
            actionDivider.setVisibility(View.VISIBLE);
            cancelView.setText(text);
            cancelView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onClick(CustomInputDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        else
        {
            cancelView.setVisibility(View.GONE);
            actionDivider.setVisibility(View.GONE);
        }
    }

    public void addTextWatcher(TextWatcher textWatcher)
    {
        if (textWatcher != null && inputField != null)
        {
            inputField.addTextChangedListener(textWatcher);
        }
    }

    // 输入回调接口
    public interface OnInputListener
    {
        /**
         * Receives the dialog and the field's text at the moment of submission.
         */
        void onInput(DialogInterface dialog, String text);
    }

    // 对话框信息参数
    public static class Params
    {
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private CharSequence hint = null;
        private CharSequence inputText = null;
        /**
         * Defaults: plain text input, no minimum (0), no maximum (0), not cancelable.
         */
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private int minLength = 0;
        private int maxLength = 0;
        private CharSequence positiveText = null;
        private OnInputListener positiveListener = null;
        private CharSequence negativeText = null;
        private OnInputListener negativeListener = null;
        private CharSequence cancelText = null;
        private DialogInterface.OnClickListener cancelListener = null;
        private TextWatcher textWatcher = null;
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;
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

        public Builder setTitle(int titleId)
        {
            params.title = params.context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId)
        {
            params.message = params.context.getText(messageId);
            return this;
        }

        public Builder setHint(int hintId)
        {
            params.hint = params.context.getText(hintId);
            return this;
        }

        public Builder setInputText(String inputText)
        {
            params.inputText = inputText;
            return this;
        }

        public Builder setInputType(int inputType)
        {
            params.inputType = inputType;
            return this;
        }

        public Builder setMinLength(int length)
        {
            params.minLength = length;
            return this;
        }

        public Builder setMaxLength(int length)
        {
            params.maxLength = length;
            return this;
        }

        public Builder setPositiveButton(int textId, OnInputListener listener)
        {
            // Uses getString, so any styling in the resource is dropped from the action label,
            // unlike the getText-based setters.
            params.positiveText = params.context.getString(textId);
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnInputListener listener)
        {
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;
            return this;
        }

        public Builder setCancelButton(int textId, DialogInterface.OnClickListener listener)
        {
            params.cancelText = params.context.getText(textId);
            params.cancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * The views are not built until show() triggers onCreate, which is also when the keyboard
         * is requested.
         */
        public CustomInputDialog create()
        {
            CustomInputDialog dialog = new CustomInputDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            return dialog;
        }

        public CustomInputDialog show()
        {
            CustomInputDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
