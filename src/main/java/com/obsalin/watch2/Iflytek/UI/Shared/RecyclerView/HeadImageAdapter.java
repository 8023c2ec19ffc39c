package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.R;

import java.util.List;

/**
 * Grid tiles showing each item's drawable, one of them selected (framed in blue). A tap goes to
 * the listener only; the caller moves the selection with setSelectedPosition.
 */
public class HeadImageAdapter extends RecyclerView.Adapter<HeadImageAdapter.ImageHolder> {
    private Context context;
    private List<HeadImageItem> items;
    private int selectedPosition;
    private OnItemClickListener itemClickListener;

    /**
     * layoutRes is not used: the id the caller passes names no tile layout, so each tile is an
     * ImageView built in code.
     */
    public HeadImageAdapter(Context context, List<HeadImageItem> items, int selectedPosition, int layoutRes) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition >= 0 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Full column width; the height follows the drawable's aspect ratio
        imageView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The padding is the frame a selected tile shows in its background colour
        int frame = Math.round(3 * context.getResources().getDisplayMetrics().density);
        imageView.setPadding(frame, frame, frame, frame);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        boolean selected = position == selectedPosition;
        holder.imageView.setImageResource(items.get(position).getImageResId());
        holder.imageView.setSelected(selected);
        holder.imageView.setBackgroundColor(selected
                ? ContextCompat.getColor(context, R.color.highlight_blue) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected class ImageHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
