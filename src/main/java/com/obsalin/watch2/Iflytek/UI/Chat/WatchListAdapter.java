/*
 * Lists watches, with each row showing an avatar, a name and a phone number. Tapping a row starts
 * GroupAddMemberActivity for that watch. The Activity passed in is used to inflate the rows, to
 * load images with Glide and to start the next screen. onCreateViewHolder and onBindViewHolder
 * delegate to createItemViewHolder and bindWatch.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

public class WatchListAdapter extends RecyclerView.Adapter<WatchListAdapter.WatchViewHolder> {
    private Activity activity;
    /**
     * The list is stored as given and is not copied, so getItemCount and bindWatch always read the
     * caller's current contents.
     */
    private List<WatchInfo> watches;

    public class WatchViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatarImage;
        ImageView badgeImage;

        TextView nameText;
        TextView phoneText;

        public WatchViewHolder(@NonNull View itemView) {
            super(itemView);

            this.avatarImage = itemView.findViewById(R.id.avatar_image_watch);
            this.nameText = itemView.findViewById(R.id.name_text_view_watch);
            this.phoneText = itemView.findViewById(R.id.phone_text_view_watch);
            this.badgeImage = itemView.findViewById(R.id.avatar_badge_image_watch);
        }
    }

    public WatchListAdapter(Activity activity, List<WatchInfo> watches) {
        this.activity = activity;
        this.watches = watches;
    }

    @NonNull
    @Override
    public WatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull WatchViewHolder holder, int position) {
        bindWatch(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.watches.size();
    }

    public WatchViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new WatchViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_select_watch_for_member, parent, false));
    }

    public void bindWatch(WatchViewHolder holder, int position) {
        // Declared final so the click listener created below can capture the watch for this
        // position.
        final WatchInfo watch = this.watches.get(position);

        // An empty or null URL falls back to the first default avatar. Glide shows the first
        // drawable while loading and the second one if the load fails.
        if(! TextUtils.isEmpty(watch.getHeadImageUrl())) {
            Glide.with(this.activity)
                    .load(watch.getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        } else {
            Glide.with(this.activity)
                    .load(DefaultHeadImages.childFaceUrls[0])
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        }

        // Both branches set the text so a recycled row never shows the name or phone number of a
        // different watch.
        if (!TextUtils.isEmpty(watch.getName())) {
            holder.nameText.setText(watch.getName());
        } else {
            holder.nameText.setText("");
        }

        if (!TextUtils.isEmpty(watch.getWatchPhoneNum())) {
            holder.phoneText.setText(watch.getWatchPhoneNum());
        } else {
            holder.phoneText.setText("");
        }

        // A new listener is set on every bind, replacing the one from the holder's previous
        // position, so a recycled row opens the watch it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GroupAddMemberActivity.class);
                // The group id is sent as the literal string "0", together with the id of the
                // tapped watch.
                intent.putExtra("INTENT_KEY_GROUP_ID", "0");
                intent.putExtra("INTENT_KEY_WATCH_ID", watch.getId());

                activity.startActivity(intent);
            }
        });

        // The first row gets a px20 top margin. Every other row is reset to 0, because a view
        // recycled from position 0 would otherwise keep the gap.
        if (position == 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.px20), 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }
}
