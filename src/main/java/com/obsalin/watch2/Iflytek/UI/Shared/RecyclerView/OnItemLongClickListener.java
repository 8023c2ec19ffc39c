package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

/**
 * Long press on a list row. The return value is handed back to the view: true consumes the press.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}
