/*
 * Binds a list of ClassTimeInfo periods into RecyclerView rows, each showing a start-end time
 * range, the repeat days, an optional title, an on/off status icon and, when the skin allows it, a
 * forbid-mode icon. RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to
 * createHolder and bindHolder. Row clicks and status-icon clicks go back to the screen through the
 * two listener fields, together with the row's adapter position. The list reference is shared with
 * the caller and replaced through setClassTimes, and the adapter never notifies RecyclerView
 * itself.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;

import java.util.Date;
import java.util.List;

public class ClassTimeAdapter extends RecyclerView.Adapter {
    private OnItemClickListener itemClickListener;
    private OnItemToggleListener buttonClickListener;
    /**
     * Held by reference, not copied; a null list counts as empty in getItemCount and getItem.
     */
    private List<ClassTimeInfo> classTimes;
    private Activity activity;
    /**
     * Inflated for every row, so this layout must contain the five view ids looked up in
     * ClassTimeViewHolder.
     */
    private int itemLayoutId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is where this adapter builds its holders.
        bindHolder((ClassTimeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ClassTimeAdapter(Activity activity, List<ClassTimeInfo> classTimes, int itemLayoutId) {
        this.activity = activity;
        this.classTimes = classTimes;
        this.itemLayoutId = itemLayoutId;
    }

    public ClassTimeViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ClassTimeViewHolder(LayoutInflater.from(activity).inflate(itemLayoutId, parent, false));
    }

    public void bindHolder(ClassTimeViewHolder holder, int position) {
        ClassTimeInfo classTime = classTimes.get(position);
        // The stored times are multiplied by 1000 to get the milliseconds Date expects, so a begin
        // time of 28800 becomes 28,800,000 ms before CLASSTIME_SDF formats it.
        Date startData = new Date(classTime.getBeginTime() * 1000);
        Date endData = new Date(classTime.getEndTime() * 1000);
        // Both ends use the same format and are joined with a hyphen into one "start-end" string.
        holder.timeText.setText(ClassTimeInfo.CLASSTIME_SDF.format(startData) + "-" + ClassTimeInfo.CLASSTIME_SDF.format(endData));
        holder.weekText.setText(DateUtil.formatRepeatDays(activity,classTime.getWeekIntList()));

        // The title is set to empty rather than left alone, because holders are recycled and would
        // otherwise show an earlier row's title.
        if (!TextUtils.isEmpty(classTime.getTitle())) {
            holder.titleText.setText(classTime.getTitle());
        } else {
            holder.titleText.setText("");
        }
        // Status 1 marks the icon selected; any other value shows it unselected.
        holder.statusIcon.setSelected(classTime.getStatus() == 1);

        // 根据皮肤而显示隐藏禁用图标
        if (AppManager.getInstance().getWatchSkinModel().isForbidModeOptionEnabled(activity)) {
            holder.forbidIcon.setVisibility(View.VISIBLE);
            // Forbid mode 0 shows the exact icon; every other value shows the forbid icon.
            if (classTime.getForbidMode() == 0) {
                holder.forbidIcon.setImageResource(R.mipmap.list_icon_exact);
            } else {
                holder.forbidIcon.setImageResource(R.mipmap.list_icon_forbid);
            }
        } else {
            // GONE rather than INVISIBLE, so the icon takes no space when the skin turns the
            // option off.
            holder.forbidIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return classTimes == null ? 0 : classTimes.size();
    }

    /**
     * Returns null for a null or empty list; otherwise the position must be in range.
     */
    public ClassTimeInfo getItem(int position) {
        if (classTimes == null || classTimes.isEmpty()) {
            return null;
        }
        return classTimes.get(position);
    }

    public void setItemClickListener(OnItemClickListener itemClick) {
        this.itemClickListener = itemClick;
    }

    public void setButtonClickListener(OnItemToggleListener buttonClick) {
        this.buttonClickListener = buttonClick;
    }

    /**
     * 设置各时段数据
     *
     * @param classTimes
     */
    public void setClassTimes(List<ClassTimeInfo> classTimes) {
        // Only swaps the reference; the caller must call a notify method for RecyclerView to
        // redraw.
        this.classTimes = classTimes;
    }

    public class ClassTimeViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView weekText;
        TextView titleText;
        ImageView forbidIcon;
        ImageView statusIcon;

        /**
         * The row click listener reads itemClickListener at click time, so it can be set at any
         * point. The status-icon listener is attached only if buttonClickListener is already set
         * when the holder is built, so setButtonClickListener must be called before RecyclerView
         * creates its rows.
         */
        public ClassTimeViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_view_container_left);
            weekText = itemView.findViewById(R.id.text_view_container_right_top);
            titleText = itemView.findViewById(R.id.text_view_container_right_bottom);
            forbidIcon = itemView.findViewById(R.id.image_view_container_icon);
            statusIcon = itemView.findViewById(R.id.image_view_container_switch);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // getAdapterPosition gives the row's current position, which can differ
                        // from the bound position after items move, and is
                        // RecyclerView.NO_POSITION while the row is being removed.
                        itemClickListener.onItemClick(v,getAdapterPosition());
                    }
                }
            });
            if (buttonClickListener != null) {
                statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonClickListener.onItemToggle(v, getAdapterPosition());
                    }
                });
            }
        }
    }
}
