package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.R;

/**
 * Plain colour dividers between the rows of a linear list. orientation is the list's own
 * (LinearLayoutManager.VERTICAL draws lines under the rows, HORIZONTAL to their right). The last
 * row gets a divider only when drawLast is set.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final boolean drawLast;
    private final int size;
    private final int startPadding;
    private final int endPadding;
    private final Paint paint;

    /**
     * A 1px divider in the list divider grey.
     */
    public DividerItemDecoration(Context context, int orientation, boolean drawLast) {
        this(orientation, drawLast, 1, 0, 0,
                ContextCompat.getColor(context, R.color.list_divider_gray));
    }

    /**
     * sizeRes is the divider's thickness.
     */
    public DividerItemDecoration(Context context, int orientation, boolean drawLast, int sizeRes,
                                 int colorRes) {
        this(orientation, drawLast,
                Math.max(1, context.getResources().getDimensionPixelSize(sizeRes)), 0, 0,
                ContextCompat.getColor(context, colorRes));
    }

    /**
     * A 1px divider inset by startPadding and endPadding (in px) from the list's edges.
     */
    public DividerItemDecoration(Context context, int orientation, int startPadding, int endPadding,
                                 int colorRes, boolean drawLast) {
        this(orientation, drawLast, 1, startPadding, endPadding,
                ContextCompat.getColor(context, colorRes));
    }

    private DividerItemDecoration(int orientation, boolean drawLast, int size, int startPadding,
                                  int endPadding, int color) {
        this.orientation = orientation;
        this.drawLast = drawLast;
        this.size = size;
        this.startPadding = startPadding;
        this.endPadding = endPadding;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(parent, view, state)) {
            outRect.setEmpty();
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, size, 0);
        } else {
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child, state)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // A vertical line right of the row, inset from the top and bottom
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                canvas.drawRect(left, parent.getPaddingTop() + startPadding, left + size,
                        parent.getHeight() - parent.getPaddingBottom() - endPadding, paint);
            } else {
                // A horizontal line under the row, inset from the left and right
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                canvas.drawRect(parent.getPaddingLeft() + startPadding, top,
                        parent.getWidth() - parent.getPaddingRight() - endPadding, top + size, paint);
            }
        }
    }

    private boolean hasDivider(RecyclerView parent, View view, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        return drawLast || position < state.getItemCount() - 1;
    }
}
