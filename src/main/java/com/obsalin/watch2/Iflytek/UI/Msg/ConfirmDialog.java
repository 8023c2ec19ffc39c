/*
 * Shows a bottom-anchored, full-width confirmation dialog whose two text buttons report the user's
 * choice to a ConfirmListener given in the constructor. onCreate inflates the layout, wires both
 * buttons to the listener and then positions the window.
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

public class ConfirmDialog extends Dialog {

    private ConfirmListener listener;

    private TextView cancelView;

    private TextView confirmView;

    public ConfirmDialog(Context context, ConfirmListener listener) {
        super(context, R.style.Dialog_FullHeight);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_confirm);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        confirmView = findViewById(R.id.confirm_view);
        cancelView = findViewById(R.id.cancel_view);

        // The listener runs before dismiss(), so onConfirm is called while the dialog is still
        // showing.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                    dismiss();
                }
            }
        });
        // Only this button calls onCancel; a back press or an outside touch closes the dialog
        // through setCancelable without reaching the listener.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                    dismiss();
                }
            }
        });

        // 使对话框从底部弹出
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The width is set to MATCH_PARENT after the gravity, so the dialog spans the screen edge
        // to edge along the bottom.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
