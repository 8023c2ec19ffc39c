/*
 * Shows a dialog at the bottom of the screen, as wide as the screen, listing the texts of a
 * HeadImageItem list in a RecyclerView. onCreate connects the list to the inner ItemAdapter, which
 * holds the same list reference as the dialog. Tapping a row dismisses the dialog and, when the
 * dialog's context is a MainActivity, passes that row's text to dialPhone.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.HeadImageItem;

import java.util.List;

public class ListDialog extends Dialog {

    /**
     * Kept for the layout manager, the divider and the MainActivity check in the row click
     * handler.
     */
    private Context context;
    /**
     * Handed unchanged to the adapter; a null list gives an empty dialog because getItemCount then
     * returns 0.
     */
    private List<HeadImageItem> items;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    protected ListDialog(@NonNull Context context, List<HeadImageItem> items) {
        // The constructor is protected, so only code in this package or a subclass can build the
        // dialog.
        super(context, R.style.Dialog_NoFrame);
        this.context = context;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_list);
        RecyclerView listView = findViewById(R.id.listview);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions.
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new DividerItemDecoration(context, 1, false));
        listView.setAdapter(new ItemAdapter(items));
        //设置对话框出现的位置
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置对话框的宽度
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        private List<HeadImageItem> items;

        public ItemAdapter(List<HeadImageItem> items) {
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_dialog_list, parent, false);
            return new ItemViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            holder.titleView.setText(items.get(position).getText());
            // The listener reads getAdapterPosition at click time rather than the bound position,
            // so it follows the row's current place in the list.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing comes first, so the dialog closes even when the context is not a
                    // MainActivity and nothing is dialed.
                    ListDialog.this.dismiss();
                    if (context instanceof MainActivity)
                        ((MainActivity) context).dialPhone(items.get(holder.getAdapterPosition()).getText().toString());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        protected class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.tv_list_item_title);
            }
        }
    }
}
