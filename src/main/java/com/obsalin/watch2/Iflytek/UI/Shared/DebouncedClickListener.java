/*
 * Passes a click on to onSingleClick only when more than 1000 ms have passed since the last click
 * that was passed on; clicks in between are dropped without resetting the timer.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long curr = Calendar.getInstance().getTimeInMillis();
        if (curr - lastClickTime > 1000) {
            lastClickTime = curr;
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
