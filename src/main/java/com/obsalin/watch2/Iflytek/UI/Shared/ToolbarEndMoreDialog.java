/*
 * Shows a dropdown menu dialog pinned to the top of the screen at full width with no window
 * animation. The rows come from a RecyclerView adapter. ToolbarDialogBuilder fills
 * ToolbarDialogParams and, in build(), sets a default maximum list height. onCreate attaches the
 * layout manager, decoration and adapter, hands the adapter the dialog, and then caps the list
 * height to that maximum. MenuAdapter rows run their listener and then dismiss the dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ToolbarEndMoreDialog extends Dialog {

    private RecyclerView recyclerView;
    private ToolbarDialogParams params;

    /**
     * Protected, so outside code goes through ToolbarDialogBuilder, which is what fills in the
     * default maxHeight.
     */
    protected ToolbarEndMoreDialog(ToolbarDialogParams params) {
        super(params.context, R.style.custom_dialog_theme);

        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_toolbar_end_more);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            // Passing 0 sets no window animation resource, so the menu appears and disappears
            // without the theme's transition.
            window.setWindowAnimations(0);
        }

        ViewGroup overlay = findViewById(R.id.layout_overlay);
        recyclerView = findViewById(R.id.rv_dialog_items);
        // The overlay is a layout view inside the dialog, so taps on it need this listener; they
        // close the menu only when params.cancelable is true.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (params.cancelable) {
                    dismiss();
                }
            }
        });
        ViewGroup contentLayout = findViewById(R.id.layout_menu_content);

        setupRecyclerView(params.layoutManager, params.itemDecoration, params.adapter);

        // Must come after setupRecyclerView, because measuring needs the layout manager and
        // adapter already attached.
        resizeToContent();
    }

    /**
     * Measures the list at the full screen width and an unlimited height to get its natural
     * height, then clamps it. For example, with 48 px rows the default cap is 312 px: a list
     * measuring 480 px is set to 312 px and scrolls, while one measuring 144 px stays at 144 px.
     * Skipped when maxHeight is not positive.
     */
    private void resizeToContent() {
        if (params.maxHeight > 0) {
            recyclerView.measure(
                    View.MeasureSpec.makeMeasureSpec(getContext().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = recyclerView.getMeasuredHeight();
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            if (height <= params.maxHeight) {
                layoutParams.height = height;
            } else {
                layoutParams.height = params.maxHeight;
            }
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Each part is optional. A null layout manager or decoration is simply not applied, and a null
     * adapter hides the list with GONE.
     */
    private void setupRecyclerView(RecyclerView.LayoutManager layoutManager,
                                   RecyclerView.ItemDecoration itemDecoration,
                                   ToolbarBaseAdapter adapter) {
        if (recyclerView != null) {
            if (layoutManager != null) {
                recyclerView.setLayoutManager(layoutManager);
            }
            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration);
            }
            if (adapter != null) {
                // The back-reference is set before the adapter is attached, so getDialog() is
                // already valid when rows are bound and clicked.
                adapter.setDialog(this);
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    private static class ToolbarDialogParams {

        /**
         * Defaults to true, and the builder has no setter for it. Built dialogs are therefore
         * cancelable by back key, outside touch and overlay tap.
         */
        private boolean cancelable = true;

        private Context context = null;

        private RecyclerView.LayoutManager layoutManager = null;

        private RecyclerView.ItemDecoration itemDecoration = null;

        private ToolbarBaseAdapter adapter = null;

        /**
         * Zero means unset; build() replaces it with six and a half menu rows' worth of pixels.
         */
        private int maxHeight = 0;
    }

    public static class ToolbarDialogBuilder {

        private ToolbarDialogParams params = new ToolbarDialogParams();

        public ToolbarDialogBuilder(Context context) {
            params.context = context;
        }

        public ToolbarDialogBuilder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            params.layoutManager = layoutManager;
            return this;
        }

        public ToolbarDialogBuilder setAdapter(ToolbarBaseAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        public ToolbarEndMoreDialog build() {
            // Default maximum list height when none was set.
            if (params.maxHeight == 0) {
                // The row height dimension times 6.5, truncated to int. For example, 48 px rows
                // give 312 px, so six full rows and half of a seventh fit before scrolling.
                params.maxHeight = (int)(params.context.getResources().getDimensionPixelSize(R.dimen.toolbar_menu_item_height) * 6.5);
            }
            ToolbarEndMoreDialog dialog = new ToolbarEndMoreDialog(params);
            dialog.setCancelable(params.cancelable);
            if (params.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }

            return dialog;
        }

        public ToolbarEndMoreDialog show() {
            ToolbarEndMoreDialog dialog = build();
            dialog.show();

            return dialog;
        }
    }

    /**
     * Binds MenuItem rows and closes the dialog after any row is tapped.
     */
    public static class MenuAdapter extends ToolbarBaseAdapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        public MenuAdapter(ArrayList<MenuItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_toolbar_menu, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder houder, int position) {
            MenuViewHolder holder = (MenuViewHolder)houder;
            final MenuItem item = items.get(position);

            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.label);
            // textColorRes is a resource id and is resolved to a colour here on every bind.
            holder.label.setTextColor(houder.itemView.getContext().getResources().getColor(item.textColorRes));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                    // Dismiss runs after the item listener, so the listener still sees the dialog
                    // open. Tapping a row with no listener still closes the menu.
                    getDialog().dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return this.items == null ? 0 : items.size();
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {

            private final ImageView icon;

            private final TextView label;

            MenuViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.iv_menu_icon);
                label = itemView.findViewById(R.id.tv_menu_label);
            }
        }

        public static class MenuItem {

            int iconRes;

            String label;

            View.OnClickListener listener;

            /**
             * Rows use the menu_item_text colour unless setTextColorRes changes it before the row
             * is bound.
             */
            int textColorRes = R.color.menu_item_text;

            public MenuItem(@DrawableRes int iconRes, String label, View.OnClickListener listener) {
                this.iconRes = iconRes;
                this.label = label;
                this.listener = listener;
            }

            public void setTextColorRes(@ColorRes int textColorRes) {
                this.textColorRes = textColorRes;
            }
        }
    }

    /**
     * Gives menu rows access to the dialog so they can dismiss it. The dialog sets this in
     * setupRecyclerView, so it is null until onCreate has run.
     */
    public static abstract class ToolbarBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private ToolbarEndMoreDialog dialog;

        public ToolbarEndMoreDialog getDialog() {
            return dialog;
        }

        public void setDialog(ToolbarEndMoreDialog dialog) {
            this.dialog = dialog;
        }
    }
}
