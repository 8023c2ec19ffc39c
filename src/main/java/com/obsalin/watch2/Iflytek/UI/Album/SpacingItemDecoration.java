/*
 * Gives grid cells equal gaps between columns and a bottom gap of spacing pixels. getItemOffsets
 * finds a view's column from its distance to the preceding month header. It then splits spacing
 * between neighbouring cells so that every column gives up the same edgeOffset pixels of width.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int edgeOffset;
    private int spanCount;

    SpacingItemDecoration(int spanCount, int spacing) {
        super();
        this.spanCount = spanCount;
        this.spacing = spacing;
        // A cell's left plus right offset always equals edgeOffset, the total of spanCount-1 gaps
        // shared among spanCount columns; with 3 columns and spacing 30 this is 20.
        edgeOffset = ((spanCount-1) * spacing) / spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spanIndex = getSpanIndex(parent, view);
        if (spanIndex >= 0) {
            // 左边, 右边, top, bottom
            float itemSpacing = getItemOffsetForColumn(spanIndex);
            outRect.set((int)itemSpacing, 0, (int) (edgeOffset - itemSpacing), spacing);
        }
    }

    /**
     * 获取列索引的间距
     * @param columnIndex, 列索引,  [0, spanCount - 1]
     * @return 间距
     */
    private float getItemOffsetForColumn(int columnIndex) {
        // Column 0 has no left offset, and each later column's left offset makes its gap to the
        // previous column's right offset equal spacing. With 3 columns and spacing 30 the left
        // offsets are 0, 10 and 20 and the right offsets are 20, 10 and 0, giving two gaps of 30.
        if (columnIndex == 0)
            return 0;

        return spacing - (edgeOffset - getItemOffsetForColumn(columnIndex-1));

    }

    private int getSpanIndex(RecyclerView parent, View view) {
        // Counts back to the nearest header: a cell d places after it lands in column (d-1) mod
        // spanCount, so with 3 columns the cells 1, 3 and 4 places after a header fall in columns
        // 0, 2 and 0. Headers report 0, and a cell with no header before it gets -1 and no
        // offsets.
        int position = parent.getChildAdapterPosition(view);
        int viewType = parent.getAdapter().getItemViewType(position);
        if (viewType == IT_DATEHEADER)
            return 0;
        else if (viewType == IT_RESITEM) {
            //往前找到Header
            for (int index = position - 1; index >=0; index--) {
                if (parent.getAdapter().getItemViewType(index) == IT_DATEHEADER) {
                    if ((position - index) % spanCount == 0)
                        return spanCount - 1;
                    else if ((position - index) % spanCount > 0){
                        return (position - index) % spanCount - 1;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Must equal the view-type values that AlbumAdapter returns.
     */
    private final static int IT_DATEHEADER = 1000;
    private final static int IT_RESITEM = 1001;
}
