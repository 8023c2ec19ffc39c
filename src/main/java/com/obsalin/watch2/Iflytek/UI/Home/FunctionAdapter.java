package com.obsalin.watch2.Iflytek.UI.Home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.HomeH5Info;

import java.util.List;

/**
 * 功能列表适配器
 */

public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder> {

    /**
     * 功能项列表
     */
    private List<FunctionInfo> items;

    /**
     * The list is kept by reference, so later changes to it show only after the adapter is
     * notified; a null list shows no rows.
     */
    public FunctionAdapter(List<FunctionInfo> items) {
        this.items = items;
    }

    @Override
    public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_function, parent, false);
        return new FunctionViewHolder(root);
    }

    @Override
    public void onBindViewHolder(FunctionViewHolder holder, int position) {
        final FunctionInfo info = items.get(position);

        // An "h5" entry whose data is a HomeH5Info takes its title and icon URL from that data;
        // any other data falls back to the entry's own name and big icon. getKey() must not be
        // null.
        if (info.getKey().equals("h5") && info.getData() instanceof HomeH5Info) {
            HomeH5Info data = (HomeH5Info) info.getData();
            holder.titleView.setText(data.getName());
            holder.iconView.setImageResource(info.getBigIcon());

            // Clearing cancels any load still bound to this recycled view, so an older URL cannot
            // land on the new row.
            Glide.clear(holder.iconView);
            Glide.with(holder.itemView.getContext())
                    .load(data.getIconUrl())
                    .placeholder(R.drawable.background_white)
                    .into(holder.iconView);
        } else {
            holder.titleView.setText(info.getName());
            holder.iconView.setImageResource(info.getBigIcon());
        }

        // Both states are set because holders are reused; otherwise a badge from an earlier row
        // would remain.
        if (info.isUnread()) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }

        // The listener is read at click time, so a null listener makes the tap do nothing.
        holder.itemView.setOnClickListener((view) -> {
            if (info.getListener() != null) {
                info.getListener().onClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class FunctionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private ImageView badgeView;

        public FunctionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_item_text);
            iconView = itemView.findViewById(R.id.imageview_big_icon);
            badgeView = itemView.findViewById(R.id.iv_badge);
        }
    }
}
