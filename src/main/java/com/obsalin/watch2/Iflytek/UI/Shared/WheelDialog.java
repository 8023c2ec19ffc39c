/*
 * Shows a bottom-anchored, full-width dialog holding a WheelView picker, a title, a message and up
 * to two buttons. Builder records settings in a Params object. onCreate finds the views and then
 * pushes each Params value through the dialog's own setters, which can also be called later on a
 * created dialog. The positive button reports the wheel's current index to a WheelConfirmListener,
 * and the negative button reports BUTTON_NEGATIVE. Neither button dismisses the dialog itself.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.AbstractWheelAdapter;

/**
 * 滚轮
 */
public class WheelDialog extends Dialog {
    /**
     * Read once in onCreate; changing it afterwards has no effect on the views.
     */
    private Params params;
    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private WheelView wheelView;
    private ImageView divider;

    public WheelDialog(Params params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wheel);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        positiveButton = findViewById(R.id.dialog_positive_button);
        negativeButton = findViewById(R.id.dialog_negative_button);
        wheelView = findViewById(R.id.dialog_wheel_view);
        divider = findViewById(R.id.dialog_button_divider);
        // Sets the wheel's two text colors and its text size from resources before the adapter and
        // current item are applied.
        wheelView.setTextStyle(params.context.getResources().getColor(R.color.indicator_current_blue), params.context.getResources().getColor(R.color.highlight_blue),
                params.context.getResources().getDimensionPixelSize(R.dimen.wheel_item_text_size));
        setTitle(params.title);
        setMessage(params.message);
        // Order matters: both button setters set the divider's visibility, and the negative one
        // runs last, so its outcome decides whether the divider shows.
        setPositiveButton(params.positiveText, params.positiveListener);
        setNegativeButton(params.negativeText, params.negativeListener);
        setAdapter(params.adapter);
        setCurrentItem(params.currentItem);
        setVisibleItems(params.visibleItems);
        setCyclic(params.cyclic);
        setChangedListener(params.changedListener);

        // Anchors the window to the bottom edge and stretches it to full width; this assumes
        // getWindow() is non-null.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * An empty or null title hides the view. Before onCreate the view is null, so the call does
     * nothing at that point.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (TextUtils.isEmpty(title) || titleView == null) {
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
            return;
        }
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        if (TextUtils.isEmpty(message) || messageView == null) {
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            return;
        }
        messageView.setText(message);
    }

    /**
     * A button is shown only when it has both text and a listener. The button and divider views
     * are used without null checks, so this must run after onCreate.
     */
    public void setPositiveButton(CharSequence text, final WheelConfirmListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            positiveButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }
        positiveButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // which carries the wheel's selected index at the moment of the tap; the listener
                // must dismiss the dialog if that is wanted.
                listener.confirm(WheelDialog.this, wheelView.getCurrentItem());
            }
        });
    }

    /**
     * Runs after setPositiveButton in onCreate, so the divider follows this button. With only a
     * positive button the divider is hidden; with only a negative button it stays visible.
     */
    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            negativeButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }
        negativeButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(WheelDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    /**
     * A null adapter is ignored, and whatever adapter the wheel already had stays in place.
     */
    public void setAdapter(AbstractWheelAdapter adapter) {
        if (adapter == null || wheelView == null) {
            return;
        }
        wheelView.setViewAdapter(adapter);
    }

    /**
     * Like the setters below, this is a no-op before onCreate; values set through Builder are
     * applied when onCreate runs.
     */
    public void setCurrentItem(int index) {
        if (wheelView == null) {
            return;
        }
        wheelView.setCurrentItem(index);
    }

    public void setVisibleItems(int count) {
        if (wheelView == null) {
            return;
        }
        wheelView.setVisibleItems(count);
    }

    public void setCyclic(boolean cyclic) {
        if (wheelView == null) {
            return;
        }
        wheelView.setCyclic(cyclic);
    }

    public void setChangedListener(OnWheelChangedListener changedListener) {
        if (wheelView == null || changedListener == null) {
            return;
        }
        wheelView.addChangedListener(changedListener);
    }

    /**
     * Defaults: three visible items, non-cyclic, current item 0, not cancelable and not canceled
     * on an outside touch.
     */
    public static class Params {
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private CharSequence positiveText = null;
        private WheelConfirmListener positiveListener = null;
        private CharSequence negativeText = null;
        private DialogInterface.OnClickListener negativeListener = null;
        private AbstractWheelAdapter adapter;
        private int currentItem = 0;
        private int visibleItems = 3;
        private boolean cyclic = false;
        private OnWheelChangedListener changedListener = null;
        private boolean cancelable = false;
        private boolean cancelOnTouchOutside = false;
    }

    public static class Builder {
        private Params params = new Params();

        public Builder(Context context) {
            params.context = context;
        }

        public Builder setPositiveButton(@StringRes int res, WheelConfirmListener listener) {
            // The string resource is resolved immediately, so the builder's context must be valid
            // when this is called.
            params.positiveText = params.context.getText(res);
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int res, DialogInterface.OnClickListener listener) {
            params.negativeText = params.context.getText(res);
            params.negativeListener = listener;
            return this;
        }

        public Builder setAdapter(AbstractWheelAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        public Builder setCurrentItem(int index) {
            params.currentItem = index;
            return this;
        }

        public Builder setVisibleItems(int count) {
            params.visibleItems = count;
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            params.cyclic = cyclic;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancelOnTouchOutside) {
            params.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        /**
         * Only constructs the dialog and applies the cancel flags; the views and Params values are
         * applied in onCreate when the dialog is first shown.
         */
        public WheelDialog create() {
            WheelDialog wheelDialog = new WheelDialog(params);
            wheelDialog.setCancelable(params.cancelable);
            wheelDialog.setCanceledOnTouchOutside(params.cancelOnTouchOutside);
            return wheelDialog;
        }

        public WheelDialog show() {
            WheelDialog wheelDialog = create();
            wheelDialog.show();
            return wheelDialog;
        }
    }

    /**
     * Receives the dialog and, as which, the wheel's current item index when the positive button
     * is tapped.
     */
    public interface WheelConfirmListener {
        void confirm(DialogInterface dialog, int which);
    }
}
