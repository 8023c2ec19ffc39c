/*
 * Builds a bottom-anchored, full-width sharing dialog whose rows come from a RecyclerView adapter
 * and whose only built-in control is a cancel text that dismisses it. A ShareDialogBuilder fills a
 * ShareDialogParams, and build() passes it to the dialog and applies the two cancel flags. The
 * layout manager and adapter are attached in onCreate, which runs on first show. At that point the
 * adapter is handed the dialog, so its rows can pass the dialog to each ShareItem listener.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import java.util.List;

public class CustomShareDialog extends Dialog {

    /**
     * Supplied once by the builder and read in onCreate, so changes made to the builder after
     * build() still reach a dialog that has not yet been shown.
     */
    private ShareDialogParams params;

    public CustomShareDialog(ShareDialogParams params) {
        super(params.context, R.style.custom_dialog_theme);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancel text is the dialog's own way to close; tapping a share row leaves the dialog
        // open unless that row's listener dismisses it.
        setContentView(R.layout.dialog_custom_share);

        TextView cancelBtn = findViewById(R.id.tv_share_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.rv_dialog_items);
        recyclerView.setLayoutManager(params.layoutManager);
        recyclerView.setAdapter(params.adapter);
        // Until this runs, getDialog() on the adapter returns null, so row clicks only get a real
        // dialog once the dialog has been shown.
        params.adapter.setDialog(this);

        // The window is anchored to the bottom edge and stretched to the full screen width, so the
        // sheet spans the width at the bottom.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * One share row: the drawable and text it shows and the listener called when the row is
     * tapped. A null listener makes the row do nothing on tap.
     */
    public static class ShareItem {

        int iconRes;

        String label;

        DialogInterface.OnClickListener listener;

        public ShareItem(@DrawableRes int iconRes, String label, DialogInterface.OnClickListener listener) {
            this.iconRes = iconRes;
            this.label = label;
            this.listener = listener;
        }
    }

    public static class ShareDialogParams {

        private Context context = null;

        /**
         * Both flags default to false. A dialog built without setting them ignores the back key
         * and outside touches, leaving the cancel text as the way to close it.
         */
        private boolean cancelable = false;

        private boolean canceledOnTouchOutside = false;

        private RecyclerView.LayoutManager layoutManager = null;

        private ShareBaseAdapter adapter = null;
    }

    public static class ShareDialogBuilder {

        private ShareDialogParams params = new ShareDialogParams();

        public ShareDialogBuilder(Context context) {
            params.context = context;
        }

        public ShareDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public ShareDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public ShareDialogBuilder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            params.layoutManager = layoutManager;
            return this;
        }

        public ShareDialogBuilder setAdapter(ShareBaseAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        /**
         * The cancel flags are applied to the dialog right away, while the layout manager and
         * adapter are only read later in onCreate.
         */
        public CustomShareDialog build() {
            CustomShareDialog shareDialog = new CustomShareDialog(params);
            shareDialog.setCancelable(params.cancelable);
            shareDialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);

            return shareDialog;
        }

        /**
         * Convenience for build() followed by Dialog.show(); the returned dialog is already on
         * screen.
         */
        public CustomShareDialog show() {
            CustomShareDialog shareDialog = build();
            shareDialog.show();

            return shareDialog;
        }
    }

    /**
     * Holds a back-reference to the dialog so rows can hand it to listeners. CustomShareDialog
     * sets it in onCreate.
     */
    public static abstract class ShareBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private CustomShareDialog dialog;

        public CustomShareDialog getDialog() {
            return dialog;
        }

        public void setDialog(CustomShareDialog dialog) {
            this.dialog = dialog;
        }
    }

    public static class ShareAdapter extends ShareBaseAdapter<ShareAdapter.ShareViewHolder> {

        static class ShareViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            ShareViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.iv_share_icon);
                label = itemView.findViewById(R.id.tv_share_label);
            }
        }

        private List<ShareItem> items;

        public ShareAdapter(List<ShareItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ShareViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_share, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
            final ShareItem item = items.get(position);
            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.label);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.listener != null) {
                        // Every row reports BUTTON_POSITIVE, so the listener tells which row was
                        // tapped by being that row's own listener, not by the which value.
                        item.listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty, giving zero rows rather than an exception.
            return (items != null) ? items.size() : 0;
        }
    }
}
