package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

/**
 * Tap on a row's switch. view is the switch itself, not the row.
 */
public interface OnItemToggleListener {
    void onItemToggle(View view, int position);
}
