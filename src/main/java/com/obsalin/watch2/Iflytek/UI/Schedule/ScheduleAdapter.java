/*
 * Binds a list of ScheduleInfo to rows from a layout the caller passes in, and reports row taps
 * and switch taps by position to two listeners. The list is held by reference and can be swapped
 * with setData. getItem lets a listener turn the reported position back into a schedule. Click
 * handlers are attached once per holder, not per bind, so they read the position at tap time.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.R;

import java.util.Date;
import java.util.List;

/**
 * The schedule list: content, when it rings (a date and time once, the days and time weekly) and
 * an on/off switch. Clicks report the holder's adapter position.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    private Context context;
    /**
     * May be null, which counts as no rows.
     */
    private List<ScheduleInfo> schedules;
    /**
     * Inflated for every row, so the layout must contain the three view ids the holder looks up.
     */
    private int itemLayoutId;
    private OnItemClickListener itemClickListener;
    private OnItemToggleListener itemToggleListener;

    public ScheduleAdapter(Context context, List<ScheduleInfo> schedules, int itemLayoutId) {
        this.context = context;
        this.schedules = schedules;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Replaces the list without notifying; the caller notifies.
     */
    public void setData(List<ScheduleInfo> schedules) {
        this.schedules = schedules;
    }

    public ScheduleInfo getItem(int position) {
        return schedules.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemToggleListener(OnItemToggleListener listener) {
        itemToggleListener = listener;
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScheduleViewHolder(LayoutInflater.from(context).inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        ScheduleInfo schedule = schedules.get(position);
        holder.contentText.setText(schedule.getContent());
        // Times are in seconds; multiplying by 1000 gives milliseconds. Both kinds of row end with
        // the hour and minute.
        String time = DateUtil.formatHourMinute(schedule.getTime() * 1000L);
        // Repeat type 1 puts the weekdays before the time. Any other value puts the one-off date,
        // as yyyy-MM-dd, before it.
        if (schedule.getRepeatType() == 1) {
            holder.timeText.setText(DateUtil.formatRepeatDays(context, schedule.getWeekList()) + " " + time);
        } else {
            holder.timeText.setText(DateUtil.format(new Date(schedule.getTime() * 1000L), "yyyy-MM-dd") + " " + time);
        }
        // The icon is selected, meaning on, only when enabled is 1.
        holder.statusIcon.setSelected(schedule.getEnabled() == 1);
    }

    @Override
    public int getItemCount() {
        return schedules == null ? 0 : schedules.size();
    }

    class ScheduleViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        TextView timeText;
        ImageView statusIcon;

        ScheduleViewHolder(View view) {
            super(view);
            contentText = view.findViewById(R.id.tv_schedule_content);
            timeText = view.findViewById(R.id.tv_schedule_time);
            statusIcon = view.findViewById(R.id.iv_schedule_status);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder is being removed or is not yet laid out. Such a
                    // tap is dropped rather than reporting a wrong index.
                    if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemToggleListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemToggleListener.onItemToggle(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
