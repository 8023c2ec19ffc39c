/*
 * Shows a full-screen dialog whose content is a RecyclerView list, assembled through Builder. The
 * builder fills a Params holder, and create() adds a default maximum list height and applies the
 * cancel settings. When the dialog is first created, onCreate reads the same Params to size the
 * window, wire up the list and cap its height. The adapter must extend DialogAdapter so that
 * setupList can hand it the dialog before attaching it. ActionAdapter uses that reference to
 * dismiss the dialog after any row is tapped.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;

/**
 * 底部Dialog样式
 */
public class BottomListDialog extends Dialog {
    /**
     * The same object the Builder filled; onCreate, setupList and adjustHeight read it only once
     * the dialog is created, not at construction.
     */
    private Params params;
    private RecyclerView recyclerView;

    /**
     * Reached through Builder.create(), which prepares maxHeight and the cancel flags before the
     * dialog exists.
     */
    protected BottomListDialog(Params params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_list);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Both dimensions fill the screen, so the root layout covers the whole window and its
            // click listener below catches every tap that misses the list.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setWindowAnimations(0);
        }
        ViewGroup parentView = findViewById(R.id.layout_dialog_content);
        recyclerView = findViewById(R.id.list_list_items);
        // Acts as the outside-tap area: a tap on the root view, not on a list row, dismisses the
        // dialog when params.cancelable is true, which is its default.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (params.cancelable) {
                    dismiss();
                }
            }
        });
        ViewGroup listBackground = findViewById(R.id.item_background_listCard);
        // The adapter has to be attached before adjustHeight measures the list, otherwise the
        // measured height would not include the rows.
        setupList(params.layoutManager, params.itemDecoration, params.adapter);
        adjustHeight();
    }

    /**
     * Measures the list with no size limit to get the height its content wants, then fixes the
     * list to that height or to maxHeight, whichever is smaller. Example with a 48 px row height:
     * maxHeight is 6.5 × 48 = 312; 4 rows measure 192, so the list is 192 tall; 10 rows measure
     * 480, so it is capped at 312 and scrolls. A maxHeight of zero or less leaves the layout
     * height untouched.
     */
    private void adjustHeight() {
        if (params.maxHeight > 0) {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int listHeight = recyclerView.getMeasuredHeight();
            // This local shadows the field; this.params below refers to the dialog's Params.
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            if (listHeight <= this.params.maxHeight) {
                params.height = listHeight;
            } else {
                params.height = this.params.maxHeight;
            }
            recyclerView.setLayoutParams(params);
        }
    }

    /**
     * With a null adapter the list is hidden entirely. When an adapter is given, it receives this
     * dialog before it is attached, so any row it binds can already reach getDialog().
     */
    private void setupList(RecyclerView.LayoutManager layoutManager, RecyclerView.ItemDecoration itemDecoration, DialogAdapter adapter) {
        if (recyclerView == null) {
            return;
        }
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        if (adapter != null) {
            adapter.setDialog(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Settings handed from Builder to the dialog. maxHeight 0 means "not set" and is replaced in
     * create().
     */
    private static class Params {
        private Context context = null;
        private boolean cancelable = true;
        private RecyclerView.LayoutManager layoutManager = null;
        private RecyclerView.ItemDecoration itemDecoration = null;
        private DialogAdapter adapter = null;
        private int maxHeight = 0;
    }

    /**
     * Each setter returns the same builder. create() and show() both use its single Params object,
     * so two dialogs made from one builder share their settings.
     */
    public static class Builder {
        private Params params = new Params();

        public Builder(Context context) {
            params.context = context;
        }

        public Builder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            params.layoutManager = layoutManager;
            return this;
        }

        public Builder setAdapter(DialogAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        /**
         * Needs a non-null context because it reads a dimension resource. The default cap is six
         * and a half row heights, so with more rows a partial row is visible at the bottom. A
         * cancelable dialog also cancels on a touch outside.
         */
        public BottomListDialog create() {
            if (params.maxHeight == 0) {
                params.maxHeight = (int) (6.5 * params.context.getResources().getDimensionPixelSize(R.dimen.bottom_list_item_height));
            }
            BottomListDialog listDialog = new BottomListDialog(params);
            listDialog.setCancelable(params.cancelable);
            if (params.cancelable) {
                listDialog.setCanceledOnTouchOutside(true);
            }
            return listDialog;
        }

        /**
         * Creates and shows the dialog in one step, returning it so the caller can dismiss it
         * later.
         */
        public BottomListDialog show() {
            BottomListDialog listDialog = create();
            listDialog.show();
            return listDialog;
        }
    }

    /**
     * Base for adapters used in this dialog. getDialog() returns null until setupList calls
     * setDialog.
     */
    public static abstract class DialogAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private BottomListDialog dialog;

        public BottomListDialog getDialog() {
            return dialog;
        }

        public void setDialog(BottomListDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Renders ActionItem rows and dismisses the dialog after any row is tapped. A null item list
     * gives zero rows.
     */
    public static class ActionAdapter extends DialogAdapter<RecyclerView.ViewHolder> {
        private ArrayList<ActionItem> items;

        public ActionAdapter(ArrayList<ActionItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ActionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottom_list_action, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ActionHolder instances.
            ActionHolder actionHolder = (ActionHolder) holder;
            final ActionItem item = items.get(position);
            actionHolder.icon.setImageResource(item.iconRes);
            actionHolder.label.setText(item.text);
            // textColor holds a color resource id, so it is resolved to an actual color on each
            // bind.
            actionHolder.label.setTextColor(holder.itemView.getContext().getResources().getColor(item.textColor));
            // The item's own listener, if any, runs first; the dialog is then dismissed even when
            // there is no listener. This relies on getDialog() being non-null, which setupList
            // ensures.
            actionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                    getDialog().dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        class ActionHolder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView label;

            ActionHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.item_action_icon);
                label = v.findViewById(R.id.item_action_label);
            }
        }

        /**
         * One action row: a drawable resource for the icon, the label text, an optional click
         * listener and a color resource for the label.
         */
        public static class ActionItem {
            int iconRes;
            String text;
            View.OnClickListener listener;
            /**
             * Color resource used unless setTextColor replaces it before the row is bound.
             */
            int textColor = R.color.text_dark_gray;

            public ActionItem(@DrawableRes int iconRes, String text, View.OnClickListener listener) {
                this.iconRes = iconRes;
                this.text = text;
                this.listener = listener;
            }

            public void setTextColor(@ColorRes int textColor) {
                this.textColor = textColor;
            }
        }
    }
}
