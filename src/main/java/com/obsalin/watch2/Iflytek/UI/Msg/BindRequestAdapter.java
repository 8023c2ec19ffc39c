/*
 * Binds a list of bind requests to rows and reports accept or reject taps to one listener. setData
 * supplies both the list and the Context used to build the title. It does not notify, so the
 * caller refreshes the list afterwards; binding before setData finds no Context. A row shows the
 * buttons only while the request's state is 0, and the outcome text for any other state.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of MsgBindRequestActivity: one bind request each, with accept and reject buttons while
 * it waits for the admin, and its outcome after.
 */
public class BindRequestAdapter extends RecyclerView.Adapter<BindRequestAdapter.ViewHolder> {

    public interface OnBindClickListener {
        /**
         * @param bindState 1 accept, 2 reject
         */
        void onBindClick(BindRequestInfo info, int bindState);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView stateView;
        TextView acceptView;
        TextView rejectView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_bind_title);
            stateView = itemView.findViewById(R.id.txt_bind_state);
            acceptView = itemView.findViewById(R.id.btn_bind_accept);
            rejectView = itemView.findViewById(R.id.btn_bind_reject);
        }
    }

    private Context context;
    /**
     * Stays empty until setData; a null list set there counts as zero rows.
     */
    private List<BindRequestInfo> data = new ArrayList<>();
    private OnBindClickListener listener;

    public void setData(Context context, List<BindRequestInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setOnBindClickListener(OnBindClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bind_request, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BindRequestInfo info = data.get(position);
        // The format gets "name (relation)" and the watch name. Example: user A with relation B
        // gives "A (B)" as the first argument.
        holder.titleView.setText(String.format(context.getString(R.string.str_title_bind_request),
                info.getUserName() + " (" + info.getRelation() + ")", info.getWatchName()));
        boolean waiting = info.getBindState() == 0;
        holder.acceptView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        holder.rejectView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        holder.stateView.setVisibility(waiting ? View.GONE : View.VISIBLE);
        // This is set even while waiting, when the view is hidden. Any state other than 1 reads as
        // rejected.
        holder.stateView.setText(info.getBindState() == 1 ? R.string.str_title_approved : R.string.str_title_rejected);
        // Listeners are replaced on every bind, so a recycled holder reports the request it now
        // shows, not the one it showed before. A tap with no listener set does nothing.
        holder.acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBindClick(info, 1);
                }
            }
        });
        holder.rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBindClick(info, 2);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
