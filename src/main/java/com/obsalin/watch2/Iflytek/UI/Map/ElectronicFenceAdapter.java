/*
 * Shows a list of electronic fence entries, one row each, in a layout supplied by the caller. Each
 * row shows the fence name, an address that the map model builds, a range text, and repeat days
 * that appear only for type 0 fences. The switch image is selected when enable equals 1. The click
 * and toggle listeners are read once, when each view holder is built, so they must be set before
 * the RecyclerView creates its rows. The fence list may be null and then counts as empty.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;

import java.util.List;

public class ElectronicFenceAdapter extends RecyclerView.Adapter<ElectronicFenceAdapter.ElectronicFenceViewHolder> {

    /**
     * Used to inflate rows, to read strings and dimensions, and to build the address through the
     * map model.
     */
    private Context context;
    private List<ElectronicFenceInfo> fences;
    /**
     * The layout must contain every view id the holder looks up; a missing id leaves that field
     * null and binding then throws.
     */
    private int layoutRes;
    /**
     * Read only in the view holder constructor; changing it later does not reach holders that
     * already exist.
     */
    private OnItemClickListener itemClickListener;
    private OnItemToggleListener itemLongClickListener;
    private int selectedIndex = -1;

    public ElectronicFenceAdapter(Context context, List<ElectronicFenceInfo> fences, int layoutRes) {
        this.context = context;
        this.fences = fences;
        this.layoutRes = layoutRes;
    }

    @Override
    public ElectronicFenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies the RecyclerView.LayoutParams that onBindViewHolder casts.
        return new ElectronicFenceViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    public class ElectronicFenceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView addressView;
        TextView rangeView;
        TextView weekView;
        ImageView enableSwitch;

        public ElectronicFenceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_location_name);
            addressView = itemView.findViewById(R.id.tv_location_address);
            rangeView = itemView.findViewById(R.id.tv_switch_content);
            weekView = itemView.findViewById(R.id.tv_location_week_time);
            enableSwitch = itemView.findViewById(R.id.iv_location_enable);
            // The listener is attached only if one was set before this holder was built; otherwise
            // the row stays unclickable for the holder's lifetime.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current position, which can be
                        // RecyclerView.NO_POSITION while the adapter's data is changing.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
            if (itemLongClickListener != null) {
                // Despite the setter's name, this fires on a plain click of the switch image, not
                // on a long press of the row.
                enableSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemLongClickListener.onItemToggle(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public void onBindViewHolder(ElectronicFenceViewHolder holder, int position) {
        ElectronicFenceInfo fence = fences.get(position);
        // An empty name is written as "" rather than skipped, so a recycled row does not keep the
        // previous fence's name.
        if (!TextUtils.isEmpty(fence.getName())) {
            holder.nameView.setText(fence.getName());
        } else {
            holder.nameView.setText("");
        }
        holder.addressView.setText(AppManager.getInstance().getMapModel().getFenceAddress(context, fence));
        // The number sits between two string resources, so a range of 200 shows the range prefix,
        // then "200", then the meter suffix.
        String range = context.getString(R.string.range) + fence.getRange() + context.getString(R.string.meter);
        holder.rangeView.setText(range);
        // Only type 0 shows the repeat-day line; every other type hides it with GONE, which also
        // frees its space.
        if (fence.getType() == 0) {
            String time = DateUtil.formatRepeatDays(context, fence.getWeekIntList());
            holder.weekView.setText(time);
            holder.weekView.setVisibility(View.VISIBLE);
        } else {
            holder.weekView.setVisibility(View.GONE);
        }
        holder.enableSwitch.setSelected(fence.getEnable() == 1);
        // Only the first row gets a small top margin. Other rows are reset to zero because a
        // holder that was once at position 0 can be reused lower down.
        if (position == 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.space_small), 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return fences == null ? 0 : fences.size();
    }

    public ElectronicFenceInfo getFence(int position) {
        // Returns null only for a null or empty list; an out-of-range position on a non-empty list
        // still throws from List.get.
        if (fences == null || fences.isEmpty()) return null;
        return fences.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemToggleListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Only replaces the reference; the rows on screen change once the adapter is notified or
     * rebound.
     */
    public void setFences(List<ElectronicFenceInfo> fences) {
        this.fences = fences;
    }
}
