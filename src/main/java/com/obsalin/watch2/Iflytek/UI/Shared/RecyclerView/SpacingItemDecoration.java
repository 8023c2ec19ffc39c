package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Gaps between the cells of a grid, painted in color: horizontalSpacing px between neighbouring
 * columns and verticalSpacing px between rows, none at the grid's outer edges. Every column loses
 * the same width to the gaps. A list that is not a grid is treated as one column.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final Paint paint;
    private final Rect outer = new Rect();

    /**
     * color is a colour value, not a resource id; context is not needed for it.
     */
    public SpacingItemDecoration(Context context, int horizontalSpacing, int verticalSpacing, int color) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.setEmpty();
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        int spanCount = 1;
        int column = 0;
        int spanSize = 1;
        int row = position;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            spanCount = grid.getSpanCount();
            column = lookup.getSpanIndex(position, spanCount);
            spanSize = lookup.getSpanSize(position);
            row = lookup.getSpanGroupIndex(position, spanCount);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager.LayoutParams lp =
                    (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            column = Math.max(0, lp.getSpanIndex());
            spanSize = lp.isFullSpan() ? spanCount : 1;
            // Only the first row matters here: the first spanCount items make it
            row = position < spanCount ? 0 : 1;
        }

        // Example: 4 columns and spacing 12 give left/right 0/9, 3/6, 6/3 and 9/0, so each gap is
        // 12 and each column loses 9.
        outRect.left = column * horizontalSpacing / spanCount;
        outRect.right = horizontalSpacing - (column + spanSize) * horizontalSpacing / spanCount;
        outRect.top = row > 0 ? verticalSpacing : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            parent.getDecoratedBoundsWithMargins(child, outer);
            int left = child.getLeft() - lp.leftMargin;
            int top = child.getTop() - lp.topMargin;
            int right = child.getRight() + lp.rightMargin;
            int bottom = child.getBottom() + lp.bottomMargin;
            // The four strips between the cell and the child: the gaps themselves
            canvas.drawRect(outer.left, outer.top, outer.right, top, paint);
            canvas.drawRect(outer.left, bottom, outer.right, outer.bottom, paint);
            canvas.drawRect(outer.left, top, left, bottom, paint);
            canvas.drawRect(right, top, outer.right, bottom, paint);
        }
    }
}
