/*
 * Shows a dialog pinned to the bottom edge and stretched to full width, with a title, a message,
 * four option labels and positive and negative buttons. Callers fill one DialogParams through the
 * chained Builder setters, and create() or show() builds the dialog from it. The views are looked
 * up and filled only in onCreate, which Android runs when the dialog is first shown. The Builder
 * has no setter for the two cancel flags, so create() passes their false defaults and the dialog
 * cannot be cancelled by the back key or by a touch outside it.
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

public class AfterSaleDialog extends Dialog {

    private DialogParams params;
    private TextView titleView, messageView, option1View, option2View, option3View, option4View, negativeButtonView, positiveButtonView;

    public AfterSaleDialog(DialogParams params) {
        // Takes its context from the params, so params must be non-null and carry the Builder's
        // context.
        super(params.context, R.style.NoBackGroundDialog);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_aftersale_dialog);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        option1View = findViewById(R.id.dialog_option_1);
        option2View = findViewById(R.id.dialog_option_2);
        option3View = findViewById(R.id.dialog_option_3);
        option4View = findViewById(R.id.dialog_option_4);
        positiveButtonView = findViewById(R.id.dialog_positive);
        negativeButtonView = findViewById(R.id.dialog_negative);
        // Texts are bound before the listeners are attached, and all three calls need the views
        // found just above; calling bindParams or the listener setters before the dialog is
        // created would reach null views.
        bindParams(params);
        setPositiveListener(params.positiveListener);
        setNegativeListener(params.negativeListener);

        // The window is moved to the bottom edge and widened to the parent width. setAttributes is
        // needed because editing the returned LayoutParams does not by itself apply them to the
        // window.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Can be called again after creation to replace every text; a null text leaves the view empty.
     */
    public void bindParams(DialogParams params) {
        titleView.setText(params.title);
        messageView.setText(params.message);
        option1View.setText(params.option1Text);
        option2View.setText(params.option2Text);
        option3View.setText(params.option3Text);
        option4View.setText(params.option4Text);
    }

    /**
     * Wraps the DialogInterface listener so that a tap on the positive view reports this dialog
     * and BUTTON_POSITIVE. The listener must be non-null, since the wrapper calls it without a
     * check.
     */
    public void setPositiveListener(final DialogInterface.OnClickListener positiveListener) {
        positiveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(AfterSaleDialog.this, BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Same wrapping as the positive side, reporting BUTTON_NEGATIVE; a non-null listener is
     * required here too.
     */
    public void setNegativeListener(final DialogInterface.OnClickListener negativeListener) {
        negativeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeListener.onClick(AfterSaleDialog.this, BUTTON_NEGATIVE);
            }
        });
    }

    /**
     * Each setter writes into one shared DialogParams and returns this for chaining. Every dialog
     * made by create() keeps a reference to that same params object.
     */
    public static class Builder {
        private DialogParams params;

        public Builder(Context context) {
            params = new DialogParams();
            params.context = context;
        }

        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            params.message = message;
            return this;
        }

        public Builder setOption1Text(String option1Text) {
            params.option1Text = option1Text;
            return this;
        }

        public Builder setOption2Text(String option2Text) {
            params.option2Text = option2Text;
            return this;
        }

        public Builder setOption3Text(String option3Text) {
            params.option3Text = option3Text;
            return this;
        }

        public Builder setOption4Text(String option4Text) {
            params.option4Text = option4Text;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            params.negativeListener = listener;
            return this;
        }

        public AfterSaleDialog create() {
            AfterSaleDialog dialog = new AfterSaleDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            return dialog;
        }

        /**
         * Creates the dialog and shows it in one step; showing triggers onCreate, which binds the
         * params.
         */
        public AfterSaleDialog show() {
            AfterSaleDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    public static class DialogParams {
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private CharSequence option1Text = null;
        private CharSequence option2Text = null;
        private CharSequence option3Text = null;
        private CharSequence option4Text = null;
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener negativeListener = null;
        boolean cancelable = false;
        boolean canceledOnTouchOutside = false;
    }
}
