package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

/**
 * Tap on an action button inside a row. view is the button itself, not the row.
 */
public interface OnItemActionListener {
    void onItemAction(View view, int position);
}
