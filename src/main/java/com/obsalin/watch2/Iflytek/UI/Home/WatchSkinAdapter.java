/*
 * Renders a list of WatchSkinItem entries as mixed rows, picking a row kind from each item's view
 * type: 0 text, 1 round image with title and subtitle, 3 button, 4 fixed-height spacer, and any
 * other value a function row. getItemViewType feeds onCreateViewHolder, which inflates the
 * matching layout into one of the inner holders. onBindViewHolder then dispatches on the holder
 * class to fill it. Each bind resets the views it touches (empty text, fallback image, badge
 * visibility, click listener) because holders are recycled between positions. Function rows take
 * their content from an attached FunctionInfo when one is present, and from the item's own fields
 * otherwise.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchSkinItem;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

public class WatchSkinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read on every bind and view-type lookup; a null list yields no rows.
     */
    private List<WatchSkinItem> items;

    public WatchSkinAdapter(List<WatchSkinItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 has no case and falls into the default, so it and any unknown value produce
        // a FunctionHolder.
        switch (viewType) {
            case 0:
                return new TextHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_watchskin_text, parent, false));
            case 1:
                return new ImageHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_watchskin_image, parent, false));
            case 3:
                return new ButtonHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_watchskin_button, parent, false));
            case 4:
                return new SpaceHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_wachskin_space, parent, false));
            default:
                return new FunctionHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_watchskin_function, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fetched once per bind; spacer holders match no branch below and are left as inflated.
        final WatchSkinItem item = items.get(position);
        if (holder instanceof TextHolder) {
            // The text is cleared when the title is empty, so a recycled row never shows the
            // previous item's title; the row's click listener is then removed because text rows
            // take no clicks.
            if (((TextHolder) holder).textView != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    ((TextHolder) holder).textView.setText(items.get(position).getTitle());
                } else {
                    ((TextHolder) holder).textView.setText("");
                }
            }

            ((TextHolder) holder).itemView.setOnClickListener(null);
        } else if (holder instanceof ImageHolder) {
            if (((ImageHolder) holder).imageView != null) {
                if (!TextUtils.isEmpty(item.getImageUrl())) {
                    // The item's own URL is loaded when set; otherwise the first entry of
                    // DefaultHeadImages.childFaceUrls is used, so an image row always requests
                    // some picture.
                    Glide.with(((ImageHolder) holder).itemView.getContext())
                            .load(item.getImageUrl())
                            .a(R.drawable.head_default)
                            .b(R.drawable.head_default_round)
                            .into(((ImageHolder) holder).imageView);
                } else {
                    Glide.with(((ImageHolder) holder).itemView.getContext())
                            .load(DefaultHeadImages.childFaceUrls[0])
                            .a(R.drawable.head_default)
                            .b(R.drawable.head_default_round)
                            .into(((ImageHolder) holder).imageView);
                }
            }

            // Title and subtitle follow the same clear-on-empty rule. The row's click listener is
            // then replaced by the item's, which may be null and then leaves the row without a
            // handler.
            if (((ImageHolder) holder).titleView != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    ((ImageHolder) holder).titleView.setText(items.get(position).getTitle());
                } else {
                    ((ImageHolder) holder).titleView.setText("");
                }
            }

            if (((ImageHolder) holder).subtitleView != null) {
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    ((ImageHolder) holder).subtitleView.setText(items.get(position).getSubtitle());
                } else {
                    ((ImageHolder) holder).subtitleView.setText("");
                }
            }

            ((ImageHolder) holder).itemView.setOnClickListener(item.getOnClickListener());
        } else if (holder instanceof FunctionHolder) {
            // An attached FunctionInfo takes priority: its small icon, name and unread flag drive
            // the row, and the item's own title, subtitle, icon and badge flag are ignored.
            final FunctionInfo function = item.getFunctionInfo();
            if (function != null) {
                ((FunctionHolder) holder).iconView.setImageResource(function.getSmallIcon());
                ((FunctionHolder) holder).titleView.setText(function.getName());
                // In this branch the subtitle is blanked whenever its view exists, since
                // FunctionInfo supplies none.
                if (((FunctionHolder) holder).subtitleView != null) {
                    ((FunctionHolder) holder).subtitleView.setText("");
                }

                // Here a read function's badge is GONE and takes no space, whereas the item-driven
                // branch below uses INVISIBLE, which keeps the badge's space.
                if (function.isUnread()) {
                    ((FunctionHolder) holder).badgeView.setVisibility(View.VISIBLE);
                } else {
                    ((FunctionHolder) holder).badgeView.setVisibility(View.GONE);
                }

                ((FunctionHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The FunctionInfo listener is looked up at click time, so a listener set
                        // after binding still fires, and a missing one makes the tap do nothing.
                        if (function.getListener() != null) {
                            function.getListener().onClick();
                        }
                    }
                });
            } else {
                // A zero resource id means no icon, and the icon view is then left as it was.
                if (((FunctionHolder) holder).iconView != null && item.getIconResId() != 0) {
                    Glide.with(((FunctionHolder) holder).itemView.getContext())
                            .load(Integer.valueOf(item.getIconResId()))
                            .into(((FunctionHolder) holder).iconView);
                }

                if (((FunctionHolder) holder).titleView != null) {
                    if (!TextUtils.isEmpty(item.getTitle())) {
                        ((FunctionHolder) holder).titleView.setText(items.get(position).getTitle());
                    } else {
                        ((FunctionHolder) holder).titleView.setText("");
                    }
                }

                if (((FunctionHolder) holder).subtitleView != null) {
                    if (!TextUtils.isEmpty(item.getSubtitle())) {
                        ((FunctionHolder) holder).subtitleView.setText(items.get(position).getSubtitle());
                    } else {
                        ((FunctionHolder) holder).subtitleView.setText("");
                    }
                }

                // The badge shows only when the item asks for it; otherwise it is hidden but still
                // occupies its space.
                if (item.isBadgeVisible()) {
                    ((FunctionHolder) holder).badgeView.setVisibility(View.VISIBLE);
                } else {
                    ((FunctionHolder) holder).badgeView.setVisibility(View.INVISIBLE);
                }
                ((FunctionHolder) holder).itemView.setOnClickListener(item.getOnClickListener());
            }
        } else if (holder instanceof ButtonHolder) {
            if (((ButtonHolder) holder).button != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    ((ButtonHolder) holder).button.setText(item.getTitle());
                } else {
                    ((ButtonHolder) holder).button.setText("");
                }
                ((ButtonHolder) holder).button.setOnClickListener(item.getOnClickListener());
                // A zero background id restores the drawable captured when the holder was built,
                // so a recycled button does not keep another item's custom background.
                if (item.getBackgroundResId() != 0) {
                    ((ButtonHolder) holder).button.setBackgroundResource(item.getBackgroundResId());
                } else {
                    ((ButtonHolder) holder).button.setBackgroundDrawable(((ButtonHolder) holder).defaultBackground);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the item, so the value must be one of the cases handled in
        // onCreateViewHolder, or the row gets the function layout.
        return items.get(position).getViewType();
    }

    class SpaceHolder extends RecyclerView.ViewHolder {
        Space spaceView;

        public SpaceHolder(View itemView) {
            super(itemView);

            spaceView = itemView.findViewById(R.id.space);
            // The spacer height is set once, here at construction, to the csl_card_margin
            // dimension in pixels. The int cast truncates it, e.g. 12.75 becomes 12.
            // onBindViewHolder never changes it.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) spaceView.getLayoutParams();
            layoutParams.height = (int) itemView.getResources().getDimension(R.dimen.csl_card_margin);
            spaceView.setLayoutParams(layoutParams);
        }
    }

    class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TextHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.textview_title);
        }
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        RoundImageView imageView;
        TextView titleView;
        TextView subtitleView;

        public ImageHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageview_left_icon);
            titleView = itemView.findViewById(R.id.textview_title);
            subtitleView = itemView.findViewById(R.id.textview_subtitle);
        }
    }

    class FunctionHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView badgeView;
        TextView titleView;
        TextView subtitleView;

        public FunctionHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.imageview_left_icon);
            badgeView = itemView.findViewById(R.id.imageview_badge);
            titleView = itemView.findViewById(R.id.textview_title);
            subtitleView = itemView.findViewById(R.id.textview_subtitle);

        }
    }

    class ButtonHolder extends RecyclerView.ViewHolder {
        Button button;
        /**
         * The button background as inflated, captured before any bind so it can be put back when
         * an item has no background resource.
         */
        Drawable defaultBackground;

        public ButtonHolder(View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.button_content);
            if (button != null) {
                defaultBackground = button.getBackground();
            }
        }
    }
}
