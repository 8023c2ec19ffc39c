/*
 * Shows a dialog anchored to the bottom of the screen, with a title, content text, four labels and
 * a positive and negative button. The Builder collects these values into a Params object, and
 * build() creates the dialog from it. The views are looked up and filled only in onCreate, which
 * Dialog runs when the dialog is first shown. So bindParams and the listener setters work only
 * after the dialog has been shown.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

public class RepairPreviewDialog extends Dialog {

    /**
     * Holds the values that onCreate binds. Calling bindParams with other Params changes the views
     * but not this field.
     */
    private Params params;

    public RepairPreviewDialog(Params params) {
        super(params.context, R.style.Dialog_style);
        this.params = params;
    }

    private TextView titleView;
    private TextView contentView;
    private TextView labelOneView;
    private TextView labelTwoView;
    private TextView labelThreeView;
    private TextView labelFourView;
    private TextView positiveButton;
    private TextView negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_repair_preview);

        titleView = findViewById(R.id.tv_dialog_title);
        contentView = findViewById(R.id.tv_dialog_content);
        labelOneView = findViewById(R.id.label_one);
        labelTwoView = findViewById(R.id.label_two);
        labelThreeView = findViewById(R.id.label_three);
        labelFourView = findViewById(R.id.label_four);
        positiveButton = findViewById(R.id.positive);
        negativeButton = findViewById(R.id.negative);

        // Must run after the findViewById calls above, because bindParams writes straight into
        // those views.
        bindParams(params);

        // Both listeners are called without a null check. Each button therefore needs its listener
        // to have been set on the Builder.
        setPositiveListener(this.params.positiveListener);
        setNegativeListener(this.params.negativeListener);

        Window dialogWindow = this.getWindow();
        // Bottom gravity together with a FILL_PARENT width makes the dialog a full-width sheet
        // along the screen's bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.FILL_PARENT;

        dialogWindow.setAttributes(lp);
    }

    /**
     * TextView shows null text as empty, so any field left unset on the Builder shows as a blank
     * line.
     */
    public void bindParams(Params params) {
        titleView.setText(params.title);
        contentView.setText(params.content);
        labelOneView.setText(params.labelOne);
        labelTwoView.setText(params.labelTwo);
        labelThreeView.setText(params.labelThree);
        labelFourView.setText(params.labelFour);
    }

    public void setPositiveListener(final DialogInterface.OnClickListener listener) {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives BUTTON_POSITIVE. The dialog does not dismiss itself, so
                // the listener must close it if needed.
                listener.onClick(RepairPreviewDialog.this, BUTTON_POSITIVE);
            }
        });
    }

    public void setNegativeListener(final DialogInterface.OnClickListener listener) {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(RepairPreviewDialog.this, BUTTON_NEGATIVE);
            }
        });
    }

    /**
     * Each setter changes the same Params object and returns the Builder, so calls can be chained
     * before build() or show().
     */
    public static class Builder {

        private Params params = new Params();

        public Builder(Context context) {
            this.params.context = context;
        }

        public Builder setTitle(String title) {
            this.params.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.params.content = content;
            return this;
        }

        public Builder setLabelOne(String label) {
            this.params.labelOne = label;
            return this;
        }

        public Builder setLabelTwo(String label) {
            this.params.labelTwo = label;
            return this;
        }

        public Builder setLabelThree(String label) {
            this.params.labelThree = label;
            return this;
        }

        public Builder setLabelFour(String label) {
            this.params.labelFour = label;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.params.negativeListener = listener;
            return this;
        }

        public RepairPreviewDialog build() {
            RepairPreviewDialog dialog = new RepairPreviewDialog(this.params);
            // The Builder has no setter for either flag, so both stay false. The dialog cannot be
            // dismissed with the back key or by touching outside it.
            dialog.setCancelable(this.params.cancelable);
            dialog.setCanceledOnTouchOutside(this.params.canceledOnTouchOutside);
            return dialog;
        }

        /**
         * Building and showing in one step runs onCreate right away. After this call, the returned
         * dialog's bindParams and listener setters can be used.
         */
        public RepairPreviewDialog show() {
            RepairPreviewDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Each field starts as null or false. The Builder fills the fields, and the dialog reads them
     * in onCreate and build().
     */
    public static class Params {

        private Context context = null;
        private CharSequence title = null;
        private CharSequence content = null;
        private CharSequence labelOne = null;
        private CharSequence labelTwo = null;
        private CharSequence labelThree = null;
        private CharSequence labelFour = null;
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener negativeListener = null;
        boolean cancelable = false;
        boolean canceledOnTouchOutside = false;
    }

}
