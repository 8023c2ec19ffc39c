package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;

/**
 * The 1px grey row divider under another name; see DividerItemDecoration. Without drawLast the
 * last row has no divider.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context, int orientation) {
        this(context, orientation, false);
    }

    public ListDividerDecoration(Context context, int orientation, boolean drawLast) {
        super(context, orientation, drawLast);
    }
}
