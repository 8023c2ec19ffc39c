/*
 * Binds guard records into a vertical timeline list. Each row shows the record time as hour and
 * minute followed by its message, a connector line above and below the icon, and an optional
 * location button. setRecords replaces the backing list, and RecordViewHolder looks up the row's
 * views once. onBindViewHolder then picks line visibility and icon from the row's position, so the
 * first row starts the timeline and the last row ends it. Tapping the location button opens the
 * position detail screen for that record's location.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardRecordInfo;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationPositionDetailActivity;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class GuardRecordAdapter extends RecyclerView.Adapter<GuardRecordAdapter.RecordViewHolder>
{
    /**
     * Starts as an empty list so the adapter can be bound before setRecords is called;
     * getItemCount also treats null as zero rows if null is passed in later.
     */
    private List<GuardRecordInfo> records = new ArrayList<>();

    /**
     * Keeps the caller's list reference as it is; no change notification is sent here, so the rows
     * appear when the adapter is next refreshed.
     */
    public void setRecords(List<GuardRecordInfo> records)
    {
        this.records = records;
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new RecordViewHolder(LayoutInflater.from(parent
            .getContext()).inflate(R.layout.guard_record_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position)
    {
        final Context context = holder.itemView.getContext();
        final GuardRecordInfo record = records.get(position);

        // DateUtil reduces the time to hour and minute, and a single space joins it to the
        // message.
        String recordString = DateUtil.formatHourMinute(record.getRecordTime())
            + " " + record.getRecordMsg();
        holder.messageText.setText(recordString);
        // Position decides the timeline shape. With three records, row 0 hides its top line and
        // uses the head icon, row 1 shows both lines and the tail icon, and row 2 hides its bottom
        // line. A lone record hides both lines and still uses the head icon, so this check must
        // come before the plain position 0 case.
        if (position == 0 && records.size() == 1)
        {
            holder.topLine.setVisibility(View.INVISIBLE);
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.iconView.setImageResource(R.drawable.guard_record_head_bg);
        }
        else if (position == 0)
        {
            holder.topLine.setVisibility(View.INVISIBLE);
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.guard_record_head_bg);
        }
        else if (position == (records.size() - 1))
        {
            holder.topLine.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.iconView.setImageResource(R.drawable.guard_record_tail_bg);
        }
        else
        {
            holder.topLine.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.guard_record_tail_bg);
        }

        // The button is shown only when location info exists and its type is non-zero; GONE
        // removes it from the layout rather than leaving a gap.
        if (record.getLocationInfo() != null
            && record.getLocationInfo().getType() != 0)
        {
            holder.locationButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.locationButton.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a recycled holder always opens the record of its
        // current position, which is captured here as final.
        holder.locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (record.getLocationInfo() != null)
                {
                    Intent intent = new Intent(context, MsgNotificationPositionDetailActivity.class);
                    // The detail screen receives position type 1 together with the record's
                    // location info object.
                    intent.putExtra("INTENT_KEY_POSITION_TYPE", 1);
                    intent.putExtra("INTENT_KEY_LOCATION_INFO", record.getLocationInfo());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        if (records == null)
        {
            return 0;
        }
        else
        {
            return records.size();
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder
    {
        TextView messageText;
        ImageView topLine;
        ImageView bottomLine;
        ImageView iconView;
        ImageView locationButton;

        /**
         * Resolves each child view once per inflated row, so binding only has to update them.
         */
        public RecordViewHolder(View itemView)
        {
            super(itemView);
            messageText = itemView.findViewById(R.id.guard_record_item_message_text);
            topLine = itemView.findViewById(R.id.guard_record_item_message_top_line);
            bottomLine = itemView.findViewById(R.id.guard_record_item_message_bottom_line);
            locationButton = itemView.findViewById(R.id.guard_record_item_message_location_button);
            iconView = itemView.findViewById(R.id.guard_record_item_message_icon);
        }
    }
}
