/*
 * Shows a repair order's details in a bottom sheet as a last step before submit and routes the two
 * buttons to caller-supplied listeners. Callers fill a Builder, whose single Params object is
 * handed to the dialog by show(); onCreate copies the six texts into the layout, while the
 * listeners are read from the same Params each time a button is tapped. Each button dismisses the
 * dialog itself only when no listener is given for it.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

/**
 * 维修单确认: the summary of a repair order (watch colour, faults, sender and receiver) shown at
 * the bottom before the order is submitted.
 */
public class RepairConfirmDialog extends Dialog {

    /**
     * The same Params object the Builder holds, not a copy, so Builder setters called after show()
     * still change which listener a later tap uses, though not the texts already set in onCreate.
     */
    private Params params;

    public RepairConfirmDialog(Params params) {
        // The activity from Params is the dialog's context, so Builder must be constructed with a
        // non-null activity.
        super(params.activity, R.style.Dialog_NoFrame);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.dialog_repair_confirm);

        ((TextView) findViewById(R.id.confirm_watch_color)).setText(params.watchColor);
        ((TextView) findViewById(R.id.confirm_watch_error)).setText(params.watchError);
        ((TextView) findViewById(R.id.confirm_sender_contact)).setText(params.senderContact);
        ((TextView) findViewById(R.id.confirm_sender_address)).setText(params.senderAddress);
        ((TextView) findViewById(R.id.confirm_receiver_contact)).setText(params.receiverContact);
        ((TextView) findViewById(R.id.confirm_receiver_address)).setText(params.receiverAddress);

        // With a listener, the dialog stays open after the tap unless that listener dismisses it;
        // without one, the tap only dismisses.
        findViewById(R.id.confirm_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (params.confirmListener != null) {
                    params.confirmListener.onClick(RepairConfirmDialog.this, BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
        // The negative button follows the same rule: it dismisses by itself only when no cancel
        // listener is set.
        findViewById(R.id.confirm_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (params.cancelListener != null) {
                    params.cancelListener.onClick(RepairConfirmDialog.this, BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });

        // Done after setContentView so the window attributes apply to the inflated content: pinned
        // to the bottom and stretched to the full screen width.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    public static class Builder {

        /**
         * One Params per Builder; every dialog this Builder shows shares it.
         */
        private Params params = new Params();

        public Builder(Activity activity) {
            params.activity = activity;
        }

        public Builder setWatchColor(String watchColor) {
            params.watchColor = watchColor;
            return this;
        }

        public Builder setWatchError(String watchError) {
            params.watchError = watchError;
            return this;
        }

        public Builder setSenderContact(String senderContact) {
            params.senderContact = senderContact;
            return this;
        }

        public Builder setSenderAddress(String senderAddress) {
            params.senderAddress = senderAddress;
            return this;
        }

        public Builder setReceiverContact(String receiverContact) {
            params.receiverContact = receiverContact;
            return this;
        }

        public Builder setReceiverAddress(String receiverAddress) {
            params.receiverAddress = receiverAddress;
            return this;
        }

        public Builder setOnConfirmListener(DialogInterface.OnClickListener listener) {
            params.confirmListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnClickListener listener) {
            params.cancelListener = listener;
            return this;
        }

        /**
         * Cancelable and canceled on outside touch, so back or a tap outside closes the dialog
         * without calling cancelListener, which only the negative button triggers.
         */
        public RepairConfirmDialog show() {
            RepairConfirmDialog dialog = new RepairConfirmDialog(params);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return dialog;
        }
    }

    /**
     * Plain holder; its private fields are read directly by the enclosing dialog and the Builder.
     */
    public static class Params {
        private Activity activity;
        private String watchColor;
        private String watchError;
        private String senderContact;
        private String senderAddress;
        private String receiverContact;
        private String receiverAddress;
        private DialogInterface.OnClickListener confirmListener;
        private DialogInterface.OnClickListener cancelListener;
    }
}
