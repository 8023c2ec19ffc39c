/*
 * Inflates the given layout for each row and fills it from one WatchBindInfo. The head image is
 * loaded with Glide, and a tap hands the row's item to the optional listener.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.List;

/**
 * The users bound to a watch, one row each (head image, name, relation and phone); a tap on a row
 * goes to the listener.
 */
public class WatchBindAdapter extends RecyclerView.Adapter<WatchBindAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(WatchBindInfo watchBindInfo);
    }

    private final Context context;
    /**
     * The list is kept by reference and not copied; a caller that changes it or calls setList must
     * then notify the adapter itself, because neither path calls notifyDataSetChanged.
     */
    private List<WatchBindInfo> list;
    private final int layoutRes;
    private final ItemClickListener listener;

    /**
     * The layout is passed in, but it must contain the three view ids that ViewHolder looks up.
     */
    public WatchBindAdapter(Context context, List<WatchBindInfo> list, int layoutRes, ItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    public void setList(List<WatchBindInfo> list) {
        this.list = list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView detail;

        public ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.iv_bind_avatar);
            name = view.findViewById(R.id.tv_bind_name);
            detail = view.findViewById(R.id.tv_bind_detail);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final WatchBindInfo info = list.get(position);
        // An empty or null name falls back to the relation. Example: name "", relation "Dad",
        // phone "123" shows "Dad" as the name and "Dad  123" as the detail.
        holder.name.setText(TextUtils.isEmpty(info.getName()) ? info.getRelation() : info.getName());
        // A null relation becomes "", so with only a phone the detail is the phone alone, and with
        // neither it is empty.
        String detail = info.getRelation() == null ? "" : info.getRelation();
        if (!TextUtils.isEmpty(info.getPhone())) {
            detail = TextUtils.isEmpty(detail) ? info.getPhone() : detail + "  " + info.getPhone();
        }
        holder.detail.setText(detail);
        // The same drawable is used while loading and when the load fails, including a null URL.
        Glide.with(context).load(info.getHeadImageUrl()).placeholder(R.drawable.loading_head_white_90dp)
                .error(R.drawable.loading_head_white_90dp).into(holder.avatar);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, as WatchBindAndUnbindActivity passes it, and then taps
                // do nothing.
                if (listener != null) {
                    listener.onItemClick(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return list == null ? 0 : list.size();
    }
}
