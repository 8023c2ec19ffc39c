/*
 * Renders a mixed list of message records and watch-binding requests into one RecyclerView row
 * layout. The list holds plain Objects, and binding picks the icon, title, content, relative time
 * and status marker by checking whether each item is a MsgInfo or a BindRequestInfo. Only the
 * first row gets a top margin. A row click is passed to the listener with the holder's current
 * adapter position, provided the listener was set before that holder was created.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.Date;
import java.util.List;

public class MsgListAdapter extends RecyclerView.Adapter {

    /**
     * Only MsgInfo and BindRequestInfo entries get their views filled; an entry of any other type
     * only has its margin set.
     */
    private List<Object> items;

    private OnItemClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMsgViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMsgViewHolder((MsgListViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must notify
     * the adapter afterwards for the RecyclerView to redraw.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    /**
     * Must be set before rows are created: each holder checks the listener once in its
     * constructor, so holders built earlier never get a click handler.
     */
    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public MsgListViewHolder createMsgViewHolder(ViewGroup parent, int viewType) {
        return new MsgListViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.layout_msg_list_item, parent, false));
    }


    public void bindMsgViewHolder(MsgListViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        Object msg = items.get(position);
        // 绑定数据
        if (msg instanceof MsgInfo) {
            MsgInfo msgInfo = (MsgInfo) msg;
            // 设置图标内容
            switch (msgInfo.getCategory()) {
                case 0://机器人消息
                    holder.titleView.setText(R.string.activity_msg_list_system_msg_type_robat_msg);
                    holder.iconView.setImageResource(R.mipmap.ic_msg_type_robat);
                    break;
                case 10://报警消息
                    holder.titleView.setText(R.string.activity_msg_list_system_msg_type_alarm);
                    holder.iconView.setImageResource(R.mipmap.ic_msg_type_alarm);
                    break;
                case 20://按键消息
                    holder.titleView.setText(R.string.activity_msg_list_system_msg_type_key);
                    holder.iconView.setImageResource(R.mipmap.ic_msg_type_url);
                    break;
                case 30://亲情
                    holder.titleView.setText(R.string.activity_msg_list_system_msg_type_robat_family_circle_msg);
                    holder.iconView.setImageResource(R.mipmap.ic_msg_type_family_circle);
                    break;
                default:
                    // 未知消息，进使用系统通知样式
                    holder.titleView.setText(R.string.activity_msg_list_system_msg_type_system);
                    holder.iconView.setImageResource(R.mipmap.ic_msg_type_system);
                    break;
            }
            // 设置消息内容
            holder.contentView.setText(msgInfo.getTitle());
            // 设置消息时间
            String timeString = "";
            // The stored time string is parsed with MsgInfo.TIME_SDF and formatted by
            // DateUtil.formatRelativeDateTime; if either step throws, the row shows an empty time
            // instead of stale text from a recycled holder.
            try {
                Date time = MsgInfo.TIME_SDF.parse(msgInfo.getTime());
                timeString = DateUtil.formatRelativeDateTime(context, time.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.timeView.setText(timeString);
            // 如果未读，设置未读状态显示
            if (msgInfo.getState() == 0) {
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                holder.stateView.setVisibility(View.GONE);
            }
        } else if (msg instanceof BindRequestInfo) {
            BindRequestInfo bindRequestInfo = (BindRequestInfo) msg;

            // 设置图标、标题
            holder.iconView.setImageResource(R.mipmap.ic_msg_type_bind_watch_request);
            holder.titleView.setText(R.string.activity_msg_list_system_msg_type_bind_watch_request);

            // 设置内容
            String content = String.format(
                    context.getString(R.string.activity_msg_list_system_msg_type_bind_watch_request_detail),
                    bindRequestInfo.getUserName(),
                    bindRequestInfo.getWatchName());
            holder.contentView.setText(content);

            // 设置时间
            String timeString = "";
            try {
                // The request time is in seconds and is scaled to milliseconds, e.g. 1500000000
                // becomes 1500000000000; the long literal forces the multiplication to be done in
                // long arithmetic.
                timeString = DateUtil.formatRelativeDateTime(context, bindRequestInfo.getTime() * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.timeView.setText(timeString);

            // 处理完成状态
            if (AppManager.getInstance().getWatchManagerModel().getWatch(bindRequestInfo.getWatchId()) != null) {
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                holder.stateView.setVisibility(View.GONE);
            }
        }

        // 判断上间距
        if (position == 0) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.X24), 0, 0);
            holder.itemView.setLayoutParams(lp);
        } else {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(lp);
        }
    }

    /**
     * Non-static so that its constructor can read the adapter's itemClickListener.
     */
    class MsgListViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;

        TextView timeView;

        TextView titleView;

        TextView contentView;

        ImageView stateView;

        public MsgListViewHolder(View itemView) {
            super(itemView);
            // 绑定视图
            iconView = itemView.findViewById(R.id.icon_view);
            timeView = itemView.findViewById(R.id.time_view);
            titleView = itemView.findViewById(R.id.title_view);
            contentView = itemView.findViewById(R.id.content_view);
            stateView = itemView.findViewById(R.id.state_view);

            // 设置监听
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so the reported index follows
                        // the row's current place rather than the position it was bound at.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }
}
