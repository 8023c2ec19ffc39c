package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;

/**
 * The 1px grey row divider under another name; see DividerItemDecoration.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation, boolean drawLast) {
        super(context, orientation, drawLast);
    }
}
