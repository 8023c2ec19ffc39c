/*
 * Lets the user pick one phone from a list shown in a bottom-anchored, full-width dialog. onCreate
 * sets up a vertical RecyclerView with a divider and an adapter over the given TextItem list.
 * Tapping a row dismisses the dialog and, when the dialog's context is a MainActivity, passes the
 * row's text to its selectPhone method. With any other context, a tap only closes the dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import com.obsalin.watch2.Iflytek.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.TextItem;

import java.util.List;

public class SelectPhoneDialog extends Dialog {

    /**
     * Row data handed to the adapter. It may be null, which shows an empty list.
     */
    private List<TextItem> phones;
    /**
     * Used for the layout manager and the divider, and checked as the target of the selection
     * callback.
     */
    private Context context;

    /**
     * 选择手机弹窗
     * @param context context
     * @param phones 手机列表
     */
    protected SelectPhoneDialog(Context context, List<TextItem> phones) {
        super(context, R.style.custom_dialog_theme);
        this.context = context;
        this.phones = phones;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_phone);

        RecyclerView recyclerView = findViewById(R.id.rv_phone_list);
        // Tells RecyclerView that changes to the adapter's content do not change the list's own
        // size.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        DividerDecoration divider = new DividerDecoration(context, 1, false);
        recyclerView.addItemDecoration(divider);

        // The adapter keeps the same list instance, so the rows show that list as given to the
        // constructor.
        PhoneAdapter adapter = new PhoneAdapter(phones);
        recyclerView.setAdapter(adapter);

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    private class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.PhoneViewHolder> {

        private List<TextItem> items;

        public PhoneAdapter(List<TextItem> items) { this.items = items; }

        @Override
        public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PhoneViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public PhoneViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_select_phone, parent, false);
            PhoneViewHolder holder = new PhoneViewHolder(view);

            return holder;
        }

        /**
         * Sets the row label and a click handler that first dismisses the dialog and then reports
         * the selection.
         */
        public void bindItem(final PhoneViewHolder holder, final int position) {
            holder.label.setText(items.get(position).getText());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The item is read through the holder's current adapter position at click time
                    // rather than through the bound position, so a row that has been rebound
                    // reports the item it shows now.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).selectPhone(items.get(holder.getAdapterPosition()).getText().toString());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of failing.
            return items == null ? 0 : items.size();
        }

        protected class PhoneViewHolder extends RecyclerView.ViewHolder {
            private TextView label;

            public PhoneViewHolder(View itemView) {
                super(itemView);

                // The label is looked up once per holder, so binding a row does not search its
                // views again.
                label = itemView.findViewById(R.id.tv_item_text);
            }
        }
    }

}
