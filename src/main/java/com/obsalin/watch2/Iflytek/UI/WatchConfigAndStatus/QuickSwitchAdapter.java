/*
 * Renders QuickSwitchItem entries as rows whose shape depends on the item's mode: mode 10 shows an
 * action text, an arrow and a clickable row, and any other mode shows an on/off switch icon. Text
 * comes from the item's resource ids or, for some modes, from the skin model reached through
 * AppManager, with the activity as context. Click handling belongs to the items; the adapter only
 * attaches each item's listeners to the bound views. The first row gets a top margin, and the
 * others get none.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import java.util.List;

public class QuickSwitchAdapter extends RecyclerView.Adapter {
    private List<QuickSwitchItem> items;
    /**
     * Passed to the skin model calls as a context; the adapter never calls back into it.
     */
    private WatchQuickSwitchActivity activity;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((QuickSwitchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public QuickSwitchAdapter(List<QuickSwitchItem> items, WatchQuickSwitchActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    public QuickSwitchViewHolder createHolder(ViewGroup parent, int viewType) {
        return new QuickSwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quick_switch, parent, false));
    }

    public void bindHolder(QuickSwitchViewHolder holder, int position) {
        QuickSwitchItem item = items.get(position);
        // Resource id 0 means no title, and the text is cleared so a recycled row does not keep an
        // old title.
        if (item.getTitleResId() != 0) {
            holder.titleText.setText(item.getTitleResId());
        } else {
            holder.titleText.setText("");
        }
        // 模式 10：显示箭头和文字，整项可点击；其余模式显示开关
        if (item.getMode() == 10) {
            holder.actionText.setVisibility(View.VISIBLE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.switchIcon.setVisibility(View.GONE);
            // Checked state 0 selects the forbid wording; any other value selects the scan-code
            // wording.
            if (item.getCheckedState() == 0) {
                holder.actionText.setText(R.string.watch_quick_switch_item_scan_code_forbid);
            } else {
                holder.actionText.setText(R.string.watch_quick_switch_item_scan_code);
            }
            String qrCode = AppManager.getInstance().getWatchSkinModel().getDataLimitTip(activity);
            holder.valueText.setText(qrCode);

            // The whole row is clickable only in mode 10.
            holder.itemView.setOnClickListener(item.getClickListener());
        } else {
            holder.actionText.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);
            holder.switchIcon.setVisibility(View.VISIBLE);
            if (item.getMode() == 0) {
                // Mode 0 takes its summary from the skin model; other switch modes use the item's
                // summaryResId, which must be a valid string resource here.
                holder.valueText.setText(AppManager.getInstance().getWatchSkinModel().getRefuseStrangerCallTip(activity));
            } else {
                holder.valueText.setText(item.getSummaryResId());
            }
            holder.switchIcon.setSelected(item.getCheckedState() == 1);
            // Cleared because a holder recycled from a mode 10 row would otherwise keep that row's
            // click listener.
            holder.itemView.setOnClickListener(null);
        }
        // Attached in both branches, including mode 10 where the switch is hidden, so the icon
        // always carries the listener of the item now bound.
        holder.switchIcon.setOnClickListener(item.getToggleListener());
        // Margins are set on every bind, not only for row 0, because a recycled first row would
        // otherwise carry its top margin to another position.
        if (position == 0) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0, holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.base_margin_top), 0, 0);
            holder.itemView.setLayoutParams(lp);
        } else {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0,0,0,0);
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<QuickSwitchItem> items) {
        // Replaces the reference only; RecyclerView is not notified here.
        this.items = items;
    }

    public class QuickSwitchViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView actionText;
        TextView valueText;
        ImageView switchIcon;
        ImageView arrowIcon;

        public QuickSwitchViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_view_container_right_bottom);
            actionText = itemView.findViewById(R.id.text_view_container_hint);
            valueText = itemView.findViewById(R.id.text_view_container_content);
            switchIcon = itemView.findViewById(R.id.image_view_container_check);
            arrowIcon = itemView.findViewById(R.id.image_view_container_arrow);
        }
    }
}
