/*
 * Shows one mixed list in which each entry is a MsgInfo or, failing that, a BindRequestInfo, and
 * keeps a selection for edit mode. The list, the selection and the mode are shared state.
 * setMsgList, setEditMode and setSelectAll change them and then ask MsgActivity to redraw. A row
 * tap in edit mode toggles one entry and reports the new counts to the activity. Redraws always go
 * through the activity rather than the notify methods here. getSelectedList hands the activity a
 * snapshot of the selection.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of MsgActivity: messages (MsgInfo) and bind requests (BindRequestInfo) in one list.
 * The list view wraps this adapter, so redraws go through MsgActivity.notifyListChanged. In edit
 * mode a tap selects a row, and the activity's select-all and delete buttons follow the
 * selection; outside edit mode a waiting bind request can be accepted or rejected.
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.RowHolder> {

    private final MsgActivity activity;
    /**
     * Entries must be MsgInfo or BindRequestInfo; any other type throws ClassCastException where
     * it is cast.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Holds entries from items, matched by equals. contains and remove make each toggle a linear
     * scan.
     */
    private final List<Object> selectedList = new ArrayList<>();
    private boolean editMode;

    public MsgAdapter(MsgActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the list by reference; a selected entry no longer in it is dropped.
     */
    public void setMsgList(List<Object> items) {
        this.items = items;
        // retainAll matches by equals, so an entry equal to one in the new list stays selected.
        selectedList.retainAll(items);
        activity.notifyListChanged();
    }

    /**
     * Every mode change starts with an empty selection.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedList.clear();
        activity.notifyListChanged();
    }

    public void setSelectAll(boolean selectAll) {
        selectedList.clear();
        if (selectAll) {
            selectedList.addAll(items);
        }
        activity.notifyListChanged();
        // Select-all updates the delete count but leaves the select-all button as it is.
        activity.updateDeleteButton(selectedList.size());
    }

    public List<Object> getSelectedList() {
        // A copy, so a caller removing entries from it does not change the selection.
        return new ArrayList<>(selectedList);
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof MsgInfo) {
            // Ids are split by type so the two kinds cannot clash. Example: a message with id "7"
            // gives 14, and a bind request with id 7 gives 15. The message id must be a numeric
            // string, or parseLong throws.
            return Long.parseLong(((MsgInfo) item).getId()) * 2;
        }
        return ((BindRequestInfo) item).getId() * 2 + 1;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_msg_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final Object item = items.get(position);
        // A recycled holder may still show the buttons of a waiting request, so they are hidden
        // first and shown again only when needed.
        holder.acceptButton.setVisibility(View.GONE);
        holder.rejectButton.setVisibility(View.GONE);
        if (item instanceof MsgInfo) {
            MsgInfo msg = (MsgInfo) item;
            holder.titleView.setText(msg.getTitle());
            holder.timeView.setText(msg.getTime());
            holder.unreadView.setVisibility(msg.getState() == 0 ? View.VISIBLE : View.GONE);
        } else {
            final BindRequestInfo request = (BindRequestInfo) item;
            holder.titleView.setText(activity.getString(R.string.str_title_bind_request,
                    request.getUserName(), request.getWatchName()));
            // The bind request time is in seconds; multiplying by 1000 gives the milliseconds that
            // the shared message time format needs.
            holder.timeView.setText(MsgInfo.TIME_SDF.format(new java.util.Date(request.getTime() * 1000L)));
            holder.unreadView.setVisibility(request.isUnreadRequest() ? View.VISIBLE : View.GONE);
            // States 1 and 2 append the outcome to the title. Any other state counts as waiting
            // and gets the buttons, but only outside edit mode, where a tap selects the row
            // instead.
            if (request.getBindState() == 1) {
                holder.titleView.append(" - " + activity.getString(R.string.str_title_approved));
            } else if (request.getBindState() == 2) {
                holder.titleView.append(" - " + activity.getString(R.string.str_title_rejected));
            } else if (!editMode) {
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.rejectButton.setVisibility(View.VISIBLE);
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.updateBindRequestState(request, 1);
                    }
                });
                holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.updateBindRequestState(request, 2);
                    }
                });
            }
        }

        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedList.contains(item));
            // The listener captures the entry, not the position, so a toggle always hits the row's
            // item. The three activity calls redraw, set the delete count and mark select-all once
            // every entry is selected, e.g. 3 of 3.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedList.contains(item)) {
                        selectedList.remove(item);
                    } else {
                        selectedList.add(item);
                    }
                    activity.notifyListChanged();
                    activity.updateDeleteButton(selectedList.size());
                    activity.updateSelectAllButton(selectedList.size() == items.size());
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // Cleared so that a holder bound in edit mode stops toggling once edit mode ends.
            holder.itemView.setOnClickListener(null);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView titleView;
        TextView timeView;
        View unreadView;
        TextView acceptButton;
        TextView rejectButton;

        RowHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_msg_select);
            titleView = itemView.findViewById(R.id.title_view);
            timeView = itemView.findViewById(R.id.time_view);
            unreadView = itemView.findViewById(R.id.unread_icon);
            acceptButton = itemView.findViewById(R.id.btn_accept);
            rejectButton = itemView.findViewById(R.id.btn_reject);
        }
    }
}
