package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

/**
 * Tap on a list row. position is the row's adapter position at the time of the tap.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
