/*
 * Shows a list of text rows, each with its own text and color, in a RecyclerView. A row reacts to
 * taps through its own View.OnClickListener if its ItemData has one, otherwise through the
 * adapter-wide OnItemClickListener, which reports the row's adapter position; bindHolder decides
 * this on every bind and overrides what the holder's constructor set.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.ArrayList;

public class TextItemAdapter extends RecyclerView.Adapter{
    private OnItemClickListener itemListener;

    /**
     * The caller's list is kept by reference, so changes to it show once the caller notifies the
     * adapter; null counts as empty.
     */
    private ArrayList<ItemData> items;

    public TextItemAdapter(ArrayList<ItemData> items) {
        this.items = items;
    }

    /**
     * textColor is a color value passed straight to setTextColor, not a resource id.
     */
    public static class ItemData {

        int textColor;
        String text;
        View.OnClickListener clickListener;

        public ItemData(int textColor, String text, View.OnClickListener clickListener) {
            this.textColor = textColor;
            this.text = text;
            this.clickListener = clickListener;
        }
    }

    protected class TextHolder extends RecyclerView.ViewHolder {
        private final TextView labelView;

        public TextHolder(View itemView) {
            super(itemView);

            this.labelView = itemView.findViewById(R.id.item_choice_label);

            // itemListener is read when a holder is created. It must be set before rows are made,
            // since later calls reach existing holders only when they are bound again.
            if (itemListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TextHolder) holder, position);
    }

    public TextHolder createHolder(ViewGroup parent, int viewType) {
        return new TextHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text, parent, false));
    }

    /**
     * Setting or clearing the listener on each bind keeps a recycled row from holding on to the
     * previous item's handler.
     */
    public void bindHolder(TextHolder holder, int position) {
        ItemData item = items.get(position);
        holder.labelView.setText(item.text);
        holder.labelView.setTextColor(item.textColor);

        if(item.clickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.clickListener.onClick(v);
                }
            });
        } else if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it stays correct after items
                    // move.
                    itemListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Rows already on screen see a new listener only at their next bind.
     */
    public void setItemListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

}
