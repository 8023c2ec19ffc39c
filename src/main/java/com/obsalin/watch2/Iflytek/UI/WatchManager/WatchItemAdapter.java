/*
 * Binds a list of SettingItem rows to a RecyclerView and picks one of three row layouts from each
 * item's type: an avatar loaded through Glide, a title with a value, or a fixed-height spacer.
 * getItemViewType reads the type, onCreateViewHolder maps it to a holder class, and
 * onBindViewHolder fills the row according to that holder's class. The list is held by reference,
 * and setItems can swap it without notifying the adapter, so a caller must call a notify method
 * itself.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

/**
 * 按类型显示头像、文字和空行的列表适配器
 */
public class WatchItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference and not copied. Only getItemCount tolerates null;
     * getItemViewType and onBindViewHolder index it directly.
     */
    private List<SettingItem> items;

    // 头像视图
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatarView;
        ImageView checkView;

        public ImageViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.avatar_view);
            checkView = view.findViewById(R.id.check_view);
        }
    }

    // 文字视图
    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subtitleText;
        ImageView checkIcon;

        public TextViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title_text_view);
            subtitleText = view.findViewById(R.id.subtitle_text_view);
            checkIcon = view.findViewById(R.id.check_icon_view);
        }
    }

    // 空行视图
    public class SpaceViewHolder extends RecyclerView.ViewHolder {
        Space spacer;

        public SpaceViewHolder(View view) {
            super(view);
            spacer = view.findViewById(R.id.blank_view);
            // The cast requires the spacer's layout params to be RecyclerView.LayoutParams. The
            // height is set only once, when the holder is created, so every reused spacer keeps
            // the item_divider height.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) spacer.getLayoutParams();
            // getDimension returns pixels as a float, and the cast truncates it to a whole pixel
            // count.
            params.height = (int) view.getResources().getDimension(R.dimen.item_divider);
            spacer.setLayoutParams(params);
        }
    }

    public WatchItemAdapter(List<SettingItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0: 头像, 1: 空行, 2 及其他: 文字
        switch (viewType) {
            case 0:
                return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_contacts_child, parent, false));
            case 2:
                return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_setting, parent, false));
            case 1:
                return new SpaceViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_divider, parent, false));
            // Any type without a case gets the same text row as type 2, so an unhandled type value
            // still renders, as text.
            default:
                return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_setting, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingItem item = items.get(position);
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // Clearing the pending load first stops a reused avatar view from receiving an image
            // that was requested for the item it showed before.
            Glide.clear(imageHolder.avatarView);
            // A null or empty value falls back to the first default child face URL. Both branches
            // show the same placeholder while the image loads and when loading fails.
            if (!TextUtils.isEmpty(item.getValue())) {
                Glide.with(imageHolder.itemView.getContext()).load(item.getValue())
                        .placeholder(R.drawable.loading_head_white_90dp)
                        .error(R.drawable.loading_head_white_90dp)
                        .into(imageHolder.avatarView);
            } else {
                Glide.with(imageHolder.itemView.getContext())
                        .load(DefaultHeadImages.childFaceUrls[0])
                        .placeholder(R.drawable.loading_head_white_90dp)
                        .error(R.drawable.loading_head_white_90dp)
                        .into(imageHolder.avatarView);
            }

            // Both branches set the check mark and the listener, so a reused row never keeps the
            // click state of its previous item.
            if (item.isClickable()) {
                imageHolder.checkView.setVisibility(View.VISIBLE);
                imageHolder.itemView.setOnClickListener(item.getOnClickListener());
            } else {
                imageHolder.checkView.setVisibility(View.GONE);
                imageHolder.itemView.setOnClickListener(null);
            }
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder textHolder = (TextViewHolder) holder;
            // For text rows the item's value is the subtitle; for avatar rows the same field holds
            // the image URL.
            textHolder.titleText.setText(item.getTitle());
            textHolder.subtitleText.setText(item.getValue());

            if (item.isClickable()) {
                textHolder.checkIcon.setVisibility(View.VISIBLE);
                textHolder.itemView.setOnClickListener(item.getOnClickListener());
            } else {
                textHolder.checkIcon.setVisibility(View.GONE);
                textHolder.itemView.setOnClickListener(null);
            }
        }

        // Only the first row gets a top margin equal to item_divider. Every other row is reset to
        // zero because holders move between positions: a holder bound at position 0 and later at
        // position 5 would otherwise keep the gap. This applies to all three holder types.
        if (position == 0) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.item_divider), 0, 0);
            holder.itemView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(params);
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type number is returned unchanged for onCreateViewHolder to interpret.
        // Unlike getItemCount, this assumes items is not null.
        return items.get(position).getType();
    }

    /**
     * Only the reference is replaced; nothing is redrawn until the caller notifies the adapter.
     */
    public void setItems(List<SettingItem> items) {
        this.items = items;
    }
}
