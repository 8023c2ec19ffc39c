/*
 * A bottom-anchored, full-width confirm/cancel dialog that sends the user's choice to a
 * BatchProcessListener set through setListener. Its views and button handlers are wired in
 * onCreate, so the listener may be set before or after the dialog is shown.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

public class MsgBatchProcessDialog extends Dialog
{
    private TextView confirmButton;
    private TextView cancelButton;

    private BatchProcessListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_msg_batch_process);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        confirmButton = findViewById(R.id.text_confirm);
        cancelButton = findViewById(R.id.text_cancel);

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no listener set, neither button does anything and the dialog stays open; a
                // tap outside still cancels it.
                if (listener != null)
                {
                    listener.onConfirm();
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    listener.onCancel();
                    dismiss();
                }
            }
        });

        // Runs after setContentView so the bottom gravity and full-width layout apply to the
        // window that holds the inflated layout.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
    }

    protected MsgBatchProcessDialog()
    {
        // Passes a null context to Dialog.
        super(null);
    }

    public MsgBatchProcessDialog(Context context)
    {
        super(context);
    }

    public void setListener(BatchProcessListener listener)
    {
        this.listener = listener;
    }

    public interface BatchProcessListener
    {
        void onConfirm();

        void onCancel();
    }
}
