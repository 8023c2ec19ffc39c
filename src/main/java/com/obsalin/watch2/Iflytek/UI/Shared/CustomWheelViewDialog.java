/*
 * Shows a bottom-anchored, full-width dialog around a WheelView picker with an optional title,
 * message and two buttons. A WheelDialogBuilder collects settings into WheelDialogParams. build()
 * applies the cancel flags, and onCreate binds the views, styles the wheel and then feeds every
 * stored setting through the dialog's own setters. The positive button's listener receives the
 * wheel's selected index. Neither button closes the dialog itself, so the listeners decide whether
 * to dismiss.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapters.WheelViewAdapter;

public class CustomWheelViewDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;
    private WheelView wheelView;
    /**
     * One divider shared by both buttons. Each button setter shows or hides it, so the setter
     * called last decides its visibility.
     */
    private ImageView separator;
    private WheelDialogParams params;

    public CustomWheelViewDialog(WheelDialogParams params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_wheel_view);

        titleView = findViewById(R.id.tv_dialog_title);
        messageView = findViewById(R.id.tv_dialog_message);
        positiveButton = findViewById(R.id.tv_positive_button);
        negativeButton = findViewById(R.id.tv_negative_button);
        wheelView = findViewById(R.id.wheel_view);
        separator = findViewById(R.id.iv_button_divider);

        // Sets the selected and normal text colours and the item text size from resources before
        // any items are attached.
        wheelView.setAppearance(params.context.getResources().getColor(R.color.wheel_text_selected), params.context.getResources().getColor(R.color.wheel_text_normal), params.context.getResources().getDimensionPixelSize(R.dimen.wheel_item_text_size));

        // Settings are applied in this fixed order after the views are bound. Because the negative
        // button is set after the positive one, the separator follows the negative button: with a
        // positive button but no negative one, the separator ends up hidden.
        setTitle(params.title);
        setMessage(params.message);
        setPositiveButton(params.positiveText, params.positiveListener);
        setNegativeButton(params.negativeText, params.negativeListener);
        setAdapter(params.adapter);
        setCurrentItem(params.currentItem);
        setVisibleItems(params.visibleItems);
        setCyclic(params.cyclic);
        setChangeListener(params.changeListener);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        android.view.WindowManager.LayoutParams layoutParams = window
                .getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * An empty or null title hides the title view entirely. Before onCreate has bound the view,
     * the call has no effect.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        } else {
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    public void setMessage(CharSequence message) {
        if (!TextUtils.isEmpty(message) && messageView != null) {
            messageView.setText(message);
        } else {
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button appears only when both text and listener are given; otherwise it is hidden along
     * with the separator.
     */
    public void setPositiveButton(CharSequence text, final WheelButtonListener listener) {
        if (!TextUtils.isEmpty(text) && listener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            positiveButton.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument is the wheel's current item index at click time, not a
                    // DialogInterface button constant. For example, if the third entry is
                    // selected, 2 is passed.
                    listener.onClick2(CustomWheelViewDialog.this, wheelView.getCurrentItem());
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        if (!TextUtils.isEmpty(text) && listener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            negativeButton.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The negative button reports the standard BUTTON_NEGATIVE constant, so a
                    // plain DialogInterface.OnClickListener can handle it.
                    listener.onClick(CustomWheelViewDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * A null adapter leaves whatever adapter the wheel already has in place.
     */
    public void setAdapter(WheelViewAdapter adapter) {
        if (adapter != null && wheelView != null) {
            wheelView.setViewAdapter(adapter);
        }
    }

    public void setCurrentItem(int index) {
        if (wheelView != null) {
            wheelView.setCurrentItem(index);
        }
    }

    public void setVisibleItems(int visibleItems) {
        if (wheelView != null) {
            wheelView.setVisibleItems(visibleItems);
        }
    }

    public void setCyclic(boolean isCycle) {
        if (wheelView != null) {
            wheelView.setCyclic(isCycle);
        }
    }

    /**
     * Listeners are added, not replaced, so each call registers one more; onCreate makes this call
     * once per dialog instance.
     */
    public void setChangeListener(OnWheelChangedListener listener) {
        if (wheelView != null && listener != null) {
            wheelView.addChangedListener(listener);
        }
    }

    /**
     * Default values the builder keeps unless it is told otherwise: item 0 selected, three visible
     * rows, no wrapping, and no cancel by back key or outside touch. The title, message and change
     * listener stay null, which hides the title and message views.
     */
    public static class WheelDialogParams {

        private Context context = null;

        private CharSequence title = null;

        private CharSequence message = null;

        private CharSequence positiveText = null;

        private WheelButtonListener positiveListener = null;

        private CharSequence negativeText = null;

        private DialogInterface.OnClickListener negativeListener = null;

        private WheelViewAdapter adapter;

        private int currentItem = 0;

        private int visibleItems = 3;

        private boolean cyclic = false;

        private OnWheelChangedListener changeListener = null;

        private boolean cancelable = false;

        private boolean canceledOnTouchOutside = false;
    }

    /**
     * Separate from DialogInterface.OnClickListener so the positive callback can carry the
     * selected wheel index in place of a button code.
     */
    public interface WheelButtonListener {
        void onClick2(DialogInterface dialog, int which);
    }

    public static class WheelDialogBuilder {

        private WheelDialogParams params = new WheelDialogParams();

        public WheelDialogBuilder(Context context) {
            params.context = context;
        }

        /**
         * The label is resolved from the context immediately, so the context given to the
         * constructor must already be usable for resources.
         */
        public WheelDialogBuilder setPositiveButton(int textId, WheelButtonListener listener) {
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;

            return this;
        }

        public WheelDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;

            return this;
        }

        public WheelDialogBuilder setAdapter(WheelViewAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        public WheelDialogBuilder setCurrentItem(int index) {
            params.currentItem = index;
            return this;
        }

        public WheelDialogBuilder setVisibleItems(int visibleItems) {
            params.visibleItems = visibleItems;
            return this;
        }

        public WheelDialogBuilder setCyclic(boolean isCycle) {
            params.cyclic = isCycle;
            return this;
        }

        public WheelDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public WheelDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Only the cancel flags are applied here; all the other settings are read from params when
         * onCreate runs on first show.
         */
        public CustomWheelViewDialog build() {
            CustomWheelViewDialog wheelDialog = new CustomWheelViewDialog(params);
            wheelDialog.setCancelable(params.cancelable);
            wheelDialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);

            return wheelDialog;
        }

        public CustomWheelViewDialog show() {
            CustomWheelViewDialog wheelDialog = build();
            wheelDialog.show();

            return wheelDialog;
        }
    }
}
