/*
 * Binds a list of strings to check-box rows where at most one row is checked: the one at
 * checkedPosition. Tapping a different row moves the check and rebinds both the old and the new
 * row. Tapping the already-checked row does nothing, so a choice cannot be cleared by tapping. The
 * first row gets a top margin from a dimension resource.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

import java.util.List;

public class SingleChoiceAdapter extends RecyclerView.Adapter {
    private int selectedPosition = -1;

    private Context context;
    private List<String> items;
    /**
     * Index of the checked row. A value outside 0..size-1, such as -1, leaves every row unchecked.
     */
    private int checkedPosition;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChoiceItemHolder itemHolder = (ChoiceItemHolder) holder;
        bindItem(itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public SingleChoiceAdapter(Context context, List<String> items, int checkedPosition) {
        this.context = context;
        this.items = items;
        this.checkedPosition = checkedPosition;
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    /**
     * Only stores the index. Rows already on screen keep their old check until they are rebound.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    /**
     * Inflates item_choice unless selectedPosition holds something other than -1; in that case
     * that value is used as the layout resource.
     */
    public ChoiceItemHolder createItemHolder(ViewGroup parent, int viewType) {
        if (selectedPosition != -1) {
            View view = LayoutInflater.from(context).inflate(selectedPosition, parent, false);
            return new ChoiceItemHolder(view);
        }else{
            View view = LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false);
            return new ChoiceItemHolder(view);
        }

    }

    public void bindItem(final ChoiceItemHolder holder, int position) {
        holder.label.setText(items.get(position));
        // The check box state comes only from comparing the position with checkedPosition, so a
        // recycled view never keeps another row's check.
        holder.checkBox.setChecked(position == checkedPosition);
        // The margin is set on row 0 and reset on every other row, because recycled views carry
        // their previous layout params.
        if (position == 0) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.choice_list_first_item_top_margin), 0, 0);
            holder.itemView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public class ChoiceItemHolder extends RecyclerView.ViewHolder {
        TextView label;
        CheckBox checkBox;

        public ChoiceItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative or out-of-range adapter position means the row is no longer bound
                    // to data, so the click is ignored.
                    int p = getAdapterPosition();
                    if (p < 0 || p >= getItemCount()) {
                        return;
                    }
                    // Example: row 2 is checked and row 5 is tapped. op becomes 2, checkedPosition
                    // becomes 5, and rows 2 and 5 are rebound so their check boxes swap.
                    if (p != checkedPosition) {
                        int op = checkedPosition;
                        checkedPosition = p;
                        notifyItemChanged(op);
                        notifyItemChanged(checkedPosition);
                    }
                }
            });
            label = itemView.findViewById(R.id.item_choice_label);
            checkBox = itemView.findViewById(R.id.item_choice_check_box);
            // Every row gets the single-choice check box background.
            checkBox.setBackground(context.getResources().getDrawable(R.drawable.checkbox_single_choice_bg));
        }
    }

}
