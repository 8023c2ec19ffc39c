/*
 * Shows a themed wait dialog with a title, a progress bar and a progress text. Builder stores a
 * message and the cancel flags in Params. onCreate writes that message into the title view and
 * applies the flags, and updateProgress later sets the bar position and the progress text.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

/**
 * 自定义等待进度对话框
 */
public class CustomProgressDialog extends Dialog
{
    private Params params;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;

    public CustomProgressDialog(Params params)
    {
        super(params.context, R.style.MessageDialogTheme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_progress);
        titleView = findViewById(R.id.title_text);
        messageView = findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress_bar);

        // 设置对话框信息内容
        setTitle(params.message);
        // 设置对话框属性
        setCancelable(params.cancelable);
        // The cancel flags are applied here in onCreate rather than in create(), so they take
        // effect once the dialog is shown.
        setCanceledOnTouchOutside(params.canceledOnTouchOutside);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // A null title keeps the layout's text; the progress text view is filled only through
        // updateProgress.
        if (title != null && titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Uses the views found in onCreate, so call it only after the dialog is shown; the value goes
     * straight to the bar.
     */
    public void updateProgress(int progress, CharSequence message)
    {
        progressBar.setProgress(progress);
        messageView.setText(message);
    }

    // 对话框信息参数
    public static class Params
    {
        private Context context = null;
        private CharSequence message = null;
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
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

        public Builder setMessage(int messageId)
        {
            params.message = params.context.getText(messageId);
            return this;
        }

        public CustomProgressDialog create()
        {
            // Applies no settings here; onCreate takes the title and cancel flags from Params.
            return new CustomProgressDialog(params);
        }

        public CustomProgressDialog show()
        {
            CustomProgressDialog progressDialog = create();
            progressDialog.show();
            return progressDialog;
        }
    }
}
