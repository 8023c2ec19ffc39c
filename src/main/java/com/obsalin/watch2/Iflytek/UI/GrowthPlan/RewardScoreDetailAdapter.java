/*
 * Groups reward records by a display date string and shows one row per date, each row holding a
 * nested list of that date's records. The dates list keeps first-seen order and recordsByDate maps
 * each date to its records; setRecords rebuilds both, while appendRecords merges a further batch
 * into them. Each date row points its nested RecordAdapter at the list from the map, which draws
 * gained records with a plus amount and spent records with a minus amount.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardRecordInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardRecordObtainInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardRecordUsedInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardScoreDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RewardScoreDetailActivity activity;
    private List<RewardRecordInfo> records = new ArrayList<>();
    /**
     * Gives the row order, since a HashMap keeps none; every date in it must also be a key in
     * recordsByDate, or binding gets a null list.
     */
    private List<String> dates = new ArrayList<>();
    private HashMap<String, List<RewardRecordInfo>> recordsByDate;

    public RewardScoreDetailAdapter(RewardScoreDetailActivity activity, List<RewardRecordInfo> records) {
        this.activity = activity;
        setRecords(records);
    }

    /**
     * Replaces all data. Records are grouped in input order: records dated A, B, A give rows A and
     * B, with A holding two records. A null or empty list leaves zero rows.
     */
    public void setRecords(List<RewardRecordInfo> records) {
        this.records = records;
        dates = new ArrayList<>();
        recordsByDate = new HashMap<>();
        if (this.records != null && !this.records.isEmpty()) {
            for (RewardRecordInfo record : this.records) {
                if (!dates.contains(record.getDate(activity))) {
                    dates.add(record.getDate(activity));
                }
                if (!recordsByDate.containsKey(record.getDate(activity))) {
                    recordsByDate.put(record.getDate(activity), new ArrayList<RewardRecordInfo>());
                }
                recordsByDate.get(record.getDate(activity)).add(record);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * newRecords must be non-null. Dates already shown have the new records added to the end of
     * their list, and unseen dates become new rows after the existing ones; rows A and B plus
     * records dated B and C give rows A, B and C, with B extended.
     */
    public void appendRecords(List<RewardRecordInfo> newRecords) {
        List<String> newDates = new ArrayList<>();
        HashMap<String, List<RewardRecordInfo>> newRecordsByDate = new HashMap<>();
        for (RewardRecordInfo record : newRecords) {
            if (!newDates.contains(record.getDate(activity))) {
                newDates.add(record.getDate(activity));
            }
            if (!newRecordsByDate.containsKey(record.getDate(activity))) {
                newRecordsByDate.put(record.getDate(activity), new ArrayList<RewardRecordInfo>());
            }
            newRecordsByDate.get(record.getDate(activity)).add(record);
        }
        if (dates == null) {
            dates = new ArrayList<>();
        }
        if (recordsByDate == null) {
            recordsByDate = new HashMap<>();
        }
        for (String date : newDates) {
            if (recordsByDate.containsKey(date)) {
                // The nested adapter holds a reference to this same list, so the added records
                // appear once the row is rebound after the notify below.
                recordsByDate.get(date).addAll(newRecordsByDate.get(date));
            } else {
                dates.add(date);
                recordsByDate.put(date, newRecordsByDate.get(date));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DateViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_reward_record_by_date, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DateViewHolder dateViewHolder = (DateViewHolder) holder;
        dateViewHolder.dateText.setText(dates.get(position));
        List<RewardRecordInfo> recordList = recordsByDate.get(dates.get(position));
        // DateViewHolder always installs a RecordAdapter, so this branch runs on every bind; the
        // nested list is reloaded whole because a recycled row may have shown another date.
        if (dateViewHolder.recordList.getAdapter() != null) {
            ((RecordAdapter)dateViewHolder.recordList.getAdapter()).setRecords(recordList);
            dateViewHolder.recordList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private RecyclerView recordList;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.txt_record_by_date);
            recordList = itemView.findViewById(R.id.list_record_by_date);
            // The layout manager, adapter and divider are set once per holder rather than on bind,
            // so recycling a row never stacks up extra decorations.
            recordList.setLayoutManager(new LinearLayoutManager(activity));
            recordList.setAdapter(new RecordAdapter());
            recordList.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false));
        }
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RewardRecordInfo> records;

        private void setRecords(List<RewardRecordInfo> records) {
            this.records = records;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reward_record, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
            // The time is set for every record, but the title, icon and amount are set only for
            // the two subtypes below.
            RewardRecordInfo record = records.get(position);
            recordViewHolder.timeText.setText(record.getHourAndMinute());
            if (record instanceof RewardRecordObtainInfo) {
                recordViewHolder.titleText.setText(record.getTitle());
                // Gained records load their own icon, with a default shape shown while it loads; a
                // reward of 5 shows as "+5".
                Glide.with(holder.itemView.getContext())
                        .load(record.getIcon())
                        .placeholder(R.drawable.shape_task_icon_default)
                        .into(recordViewHolder.iconView);
                recordViewHolder.amountText.setText("+" + ((RewardRecordObtainInfo)record).getRewardObtainNum());
            } else if (record instanceof RewardRecordUsedInfo) {
                // Spent records put the title into a template and use a fixed local icon; a cost
                // of 10 shows as "-10". Loading that drawable through Glide as well replaces any
                // load still pending on a recycled view.
                recordViewHolder.titleText.setText(String.format(activity.getString(R.string.reward_record_title), record.getTitle()));
                recordViewHolder.amountText.setText("-" + ((RewardRecordUsedInfo) record).getBeanConsumeNumber());
                Glide.with(holder.itemView.getContext())
                        .load(R.drawable.icon_reward_used)
                        .into(recordViewHolder.iconView);
            }
        }

        @Override
        public int getItemCount() {
            return records == null ? 0 : records.size();
        }

        private class RecordViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView titleText;
            private TextView timeText;
            private TextView amountText;

            public RecordViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.img_task_icon);
                titleText = itemView.findViewById(R.id.txt_task_title);
                timeText = itemView.findViewById(R.id.txt_task_time_range);
                amountText = itemView.findViewById(R.id.txt_reward_amount);
            }
        }
    }
}
