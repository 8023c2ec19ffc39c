/*
 * Shows a mixed list of bind requests and plain messages in a RecyclerView, choosing a layout and
 * holder type from the class of each item. getItemViewType returns 0 for BindRequestInfo and 1
 * otherwise, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item
 * back and fills the row. Bind rows depend on viewMode: in mode 0 they only show the title and a
 * model-wide unread flag, and in other modes they also show the approval state, the action button
 * and a per-watch unread check. Click listeners are attached when a holder is built, so they must
 * be set before the list first lays out.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemLongClickListener;

import java.util.List;

public class MsgListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds the time, title, content and unread-icon views of a message row, wiring row clicks and
     * long clicks to the adapter's listeners.
     */
    class MsgViewHolder extends RecyclerView.ViewHolder
    {
        TextView timeView;
        TextView titleView;
        TextView contentView;
        ImageView stateIcon;

        public MsgViewHolder(View itemView)
        {
            super(itemView);

            timeView = itemView.findViewById(R.id.time_view);
            titleView = itemView.findViewById(R.id.title_view);
            contentView = itemView.findViewById(R.id.desc_view);
            stateIcon = itemView.findViewById(R.id.unread_icon);

            // The listener is read once, here, so a listener set after this holder exists never
            // reaches it.
            if (itemClickListener != null)
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // getAdapterPosition gives the row's current position, so the listener
                        // gets the right index even after items shift; RecyclerView returns
                        // NO_POSITION (-1) if the item is gone.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            if (itemLongClickListener != null)
            {
                itemView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The long-click listener's return value is passed back to Android, where
                        // true marks the long click as handled.
                        return itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Holds a bind-request row; desc_view is used here for the relation text, and only this holder
     * wires the action button.
     */
    class BindRequestViewHolder extends RecyclerView.ViewHolder
    {
        TextView timeView;
        TextView relationView;
        TextView titleView;
        TextView stateView;
        Button actionButton;
        ImageView unreadIcon;

        public BindRequestViewHolder(View itemView)
        {
            super(itemView);

            timeView = itemView.findViewById(R.id.time_view);
            titleView = itemView.findViewById(R.id.title_view);
            relationView = itemView.findViewById(R.id.desc_view);
            stateView = itemView.findViewById(R.id.state_view);
            actionButton = itemView.findViewById(R.id.action_button);
            unreadIcon = itemView.findViewById(R.id.unread_icon);

            if (itemClickListener != null)
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            // 处理点击按钮
            if (buttonListener != null)
            {
                // Like the row click, the button handler is attached only if buttonListener was
                // set before the holder was built.
                actionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        buttonListener.onItemAction(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    private Context context;
    private int viewMode;
    /**
     * Items are BindRequestInfo or MsgInfo objects; any other type is treated as a message and
     * cast to MsgInfo when bound.
     */
    private List<Object> items;
    /**
     * Starts at -1, which matches no position, so no row is marked selected.
     */
    private int selectedPosition = -1;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemActionListener firstListener;
    private OnItemActionListener secondListener;
    private OnItemActionListener buttonListener;

    /**
     * viewMode is kept and read on every bind: 0 gives the reduced bind-request row, any other
     * value shows states and buttons.
     */
    public MsgListAdapter2(Context context, List<Object> items, int viewMode)
    {
        this.context = context;
        this.items = items;
        this.viewMode = viewMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        // Any type other than 0 is treated as a message row, matching getItemViewType, which
        // returns only 0 or 1.
        if (viewType != 0)
        {
            // Passing parent with attachToRoot false lets the layout's own size parameters apply
            // without adding the view twice.
            View ItemView = LayoutInflater.from(context).inflate(R.layout.item_msg_msg, parent, false);
            holder = new MsgViewHolder(ItemView);
        }
        else
        {
            View ItemView = LayoutInflater.from(context).inflate(R.layout.item_msg_friend, parent, false);
            holder = new BindRequestViewHolder(ItemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof BindRequestViewHolder)
        {
            BindRequestInfo info = (BindRequestInfo) items.get(position);

            BindRequestViewHolder bindHolder = (BindRequestViewHolder) holder;

            String timeStr = "";
            if (bindHolder.timeView != null)
            {
                try
                {
                    // The bind time is in seconds and is scaled to milliseconds, e.g. 1500000000
                    // becomes 1500000000000.
                    timeStr = DateUtil.formatRelativeDateTime(context, info.getTime() * 1000L);
                }
                catch (Exception e)
                {
                    // If formatting fails, timeStr stays empty and the time view is cleared rather
                    // than keeping a recycled row's old text.
                    e.printStackTrace();
                }
                bindHolder.timeView.setText(timeStr);
            }

            if(bindHolder.relationView != null)
            {
                String relation = String.format(context.getString(R.string.str_title_relation), info.getRelation());
                bindHolder.relationView.setText(relation);
            }

            String titleStr = "";
            // A request whose phone matches the signed-in user's number is the user's own request
            // and is titled with the "me" string.
            if (!info.getPhone().equals(AppManager.getInstance().getUserModel().getUser().getPhoneNumber()))
            {
                titleStr = info.getUserName();
                // Mode 0 hides both state controls; other modes pick them from the bind state
                // below.
                if (viewMode == 0)
                {
                    if(bindHolder.actionButton != null)
                        bindHolder.actionButton.setVisibility(View.GONE);
                    if(bindHolder.stateView != null)
                        bindHolder.stateView.setVisibility(View.GONE);
                }
                else
                {
                    // State 0 shows the action button so the user can answer the request; 1 and 2
                    // replace it with the approved or rejected text.
                    switch (info.getBindState())
                    {
                        case 0:
                        {
                            if(bindHolder.actionButton != null)
                                bindHolder.actionButton.setVisibility(View.VISIBLE);
                            if (bindHolder.stateView != null)
                                bindHolder.stateView.setVisibility(View.GONE);
                            break;
                        }
                        case 1:
                        {
                            if(bindHolder.actionButton != null)
                                bindHolder.actionButton.setVisibility(View.GONE);
                            if (bindHolder.stateView != null)
                            {
                                bindHolder.stateView.setVisibility(View.VISIBLE);
                                bindHolder.stateView.setText(R.string.str_title_approved);
                            }
                            break;
                        }
                        case 2:
                        {
                            if(bindHolder.actionButton != null)
                                bindHolder.actionButton.setVisibility(View.GONE);
                            if (bindHolder.stateView != null)
                            {
                                bindHolder.stateView.setVisibility(View.VISIBLE);
                                bindHolder.stateView.setText(R.string.str_title_rejected);
                            }
                            break;
                        }
                    }
                }
            }
            else
            {
                //是我自己发出的请求
                titleStr = context.getString(R.string.str_title_me);
                // For the user's own requests the action button is always hidden in both modes;
                // only the state text varies.
                if (viewMode == 0)
                {
                    if(bindHolder.actionButton != null)
                        bindHolder.actionButton.setVisibility(View.GONE);
                    if(bindHolder.stateView != null)
                        bindHolder.stateView.setVisibility(View.GONE);
                }
                else
                {
                    if(bindHolder.actionButton != null)
                        bindHolder.actionButton.setVisibility(View.GONE);
                    if (bindHolder.stateView != null)
                    {
                        bindHolder.stateView.setVisibility(View.VISIBLE);
                        // The same three states are worded from the requester's side: waiting,
                        // approved or rejected.
                        switch (info.getBindState())
                        {
                            case 0:
                            {
                                bindHolder.stateView.setText(R.string.str_title_waiting);
                                break;
                            }
                            case 1:
                            {
                                bindHolder.stateView.setText(R.string.str_title_me_approved);
                                break;
                            }
                            case 2:
                            {
                                bindHolder.stateView.setText(R.string.str_title_me_rejected);
                                break;
                            }
                        }
                    }
                }
            }

            if (bindHolder.titleView != null)
            {
                // The format string takes the requester name (or "me") and then the watch name.
                String title = String.format(context.getString(R.string.str_title_bind_request), titleStr, info.getWatchName());
                bindHolder.titleView.setText(title);
            }

            if (viewMode == 0)
            {
                // In mode 0 the unread dot follows one flag from the message model, so every
                // bind-request row shows the same state.
                if(AppManager.getInstance().getMsgModel().hasUnreadBindRequest())
                    bindHolder.unreadIcon.setVisibility(View.VISIBLE);
                else
                    bindHolder.unreadIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                // 只有比上次已读记录更新的未读请求才显示红点
                String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
                Long lastId = AppManager.getInstance().getMsgModel().getLastReadRequestIdMap().get(watchId);
                // The dot shows only for an unread request newer than the last read id stored for
                // the current watch, e.g. with lastId 40, id 42 shows it and id 38 hides it; with
                // no stored id, any unread request shows it.
                if (info.isUnreadRequest() && (lastId == null || info.getId() > lastId))
                    bindHolder.unreadIcon.setVisibility(View.VISIBLE);
                else
                    bindHolder.unreadIcon.setVisibility(View.INVISIBLE);
            }
        }
        else if (holder instanceof MsgViewHolder)
        {
            MsgInfo info = (MsgInfo) items.get(position);

            MsgViewHolder msgHolder = (MsgViewHolder) holder;

            String timeStr = "";
            if (msgHolder.timeView != null)
            {
                try
                {
                    // Message times are strings parsed with MsgInfo.TIME_SDF to milliseconds
                    // before relative formatting.
                    timeStr = DateUtil.formatRelativeDateTime(context, MsgInfo.TIME_SDF.parse(info.getTime()).getTime());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                msgHolder.timeView.setText(timeStr);
            }

            if (msgHolder.titleView != null)
                msgHolder.titleView.setText(info.getTitle());

            if (msgHolder.contentView != null)
            {
                // Visibility is reset first because a recycled holder may have hidden this view
                // for an earlier item.
                msgHolder.contentView.setVisibility(View.VISIBLE);

                if(info.getType() == 1)
                {
                    String content = String.format(context.getString(R.string.str_title_msg_health_desc), info.getData());
                    msgHolder.contentView.setText(content);
                }

                // A location with a non-zero type overrides any health text. For example, type 1
                // without a location shows the health text, type 2 with location type 3 shows the
                // tap-to-view text, and type 2 without a location hides the view.
                if (info.getMsgLocationInfo() != null && info.getMsgLocationInfo().getType() != 0)
                    msgHolder.contentView.setText(context.getString(R.string.str_title_location_click_view));
                else if (info.getType() != 1)
                    msgHolder.contentView.setVisibility(View.GONE);
            }

            if (msgHolder.stateIcon != null)
            {
                // State 0 shows the unread icon; any other state hides it with INVISIBLE, which
                // keeps its space in the layout.
                if (info.getState() == 0)
                    msgHolder.stateIcon.setVisibility(View.VISIBLE);
                else
                    msgHolder.stateIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Selection is set on every bind because holders are reused, so a stale selected state
        // would otherwise carry over.
        if (position == selectedPosition)
            holder.itemView.setSelected(true);
        else
            holder.itemView.setSelected(false);

        // Only the first row gets a top margin of the X12 dimension; others are reset to zero so a
        // recycled first-row holder drops its margin.
        if (position == 0)
        {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.X12), 0, 0);
            holder.itemView.setLayoutParams(params);
        }
        else
        {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so no rows are created.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        if(items.get(position) instanceof BindRequestInfo)
            return 0;

        else
            return 1;
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter for visible rows to
     * refresh.
     */
    public void setItems(List<Object> items)
    {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setFirstListener(OnItemActionListener listener)
    {
        firstListener = listener;
    }

    public void setSecondListener(OnItemActionListener listener)
    {
        secondListener = listener;
    }

    /**
     * The button listener is passed to bind-request holders built after this call, which forward
     * the tapped button and row position.
     */
    public void setButtonListener(OnItemActionListener listener)
    {
        buttonListener = listener;
    }
}
