/*
 * Binds a list of strings to check-box rows that can each be toggled. Two structures track the
 * selection. checkedStates holds one flag per row and drives binding; selectedPositions lists the
 * chosen indices in the order they were picked. The row click handler updates both and rebinds
 * that row. The first row gets a top margin from a dimension resource.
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

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<String> items;

    /**
     * One flag per entry in items, in the same order; this is what bindItem reads to set each
     * check box.
     */
    private List<Boolean> checkedStates;
    /**
     * When the caller passes a list, that same list is kept and changed in place as rows are
     * toggled, and getSelectedPositions returns it.
     */
    private List<Integer> selectedPositions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiChoiceAdapter.CheckItemHolder itemHolder = (MultiChoiceAdapter.CheckItemHolder) holder;
        bindItem(itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * items must be non-null. Each selected position must lie in 0..items.size()-1, otherwise
     * List.set throws.
     */
    public MultiChoiceAdapter(Context context, List<String> items, List<Integer> selectedPositions) {
        this.context = context;
        this.items = items;
        this.selectedPositions = selectedPositions;
        if (this.selectedPositions == null) {
            this.selectedPositions = new ArrayList<>();
        }

        checkedStates = new ArrayList<>();
        for (String item : items) {
            checkedStates.add(false);
        }
        for (Integer position : this.selectedPositions) {
            checkedStates.set(position, true);
        }
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public CheckItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false);
        return new CheckItemHolder(view);
    }

    /**
     * Rows are recycled, so a view that once showed row 0 can later show another row. The margin
     * is therefore reset to zero for every other position rather than left as it was.
     */
    public void bindItem(final CheckItemHolder holder, int position) {
        holder.label.setText(items.get(position));
        holder.checkBox.setChecked(checkedStates.get(position));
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
        return items.size();
    }

    public class CheckItemHolder extends RecyclerView.ViewHolder {
        TextView label;
        CheckBox checkBox;

        public CheckItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns a negative value when the row has no current
                    // position, for example after removal, so such clicks are ignored.
                    int p = getAdapterPosition();
                    if (p < 0 || p >= getItemCount()) {
                        return;
                    }
                    if (checkedStates.get(p)) {
                        // uncheck
                        checkedStates.set(p, false);
                        // indexOf finds where p sits in the pick order. Example: selected [2, 0];
                        // tapping row 2 finds index 0 and removes it, leaving [0].
                        selectedPositions.remove(selectedPositions.indexOf(p));
                    } else {
                        // check
                        checkedStates.set(p, true);
                        selectedPositions.add(p);
                    }
                    // Only this row is rebound, which redraws its check box from checkedStates.
                    notifyItemChanged(p);
                }
            });
            label = itemView.findViewById(R.id.item_choice_label);
            checkBox = itemView.findViewById(R.id.item_choice_check_box);
            // Every row gets the multi-choice check box background, which sets it apart from the
            // single-choice list.
            checkBox.setBackground(context.getResources().getDrawable(R.drawable.checkbox_multi_choice_bg));
        }
    }
}
