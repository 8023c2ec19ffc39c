/*
 * Describes one quick-switch row for QuickSwitchAdapter: a title and a summary as string resource
 * ids, a mode that picks the row shape (10 for an arrow row, any other value for a switch row), a
 * checked state, and two listeners. The adapter attaches one listener to the row and the other to
 * the switch icon. The class holds data only.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.view.View;

public class QuickSwitchItem {
    private int titleResId;
    /**
     * The adapter treats 1 as switched on, and in mode 10 a value of 0 picks the forbid text.
     */
    private int checkedState;
    private int summaryResId;
    private int mode;
    private View.OnClickListener clickListener;
    private View.OnClickListener toggleListener;

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getCheckedState() {
        return checkedState;
    }

    public void setCheckedState(int checkedState) {
        this.checkedState = checkedState;
    }

    public int getSummaryResId() {
        return summaryResId;
    }

    public void setSummaryResId(int summaryResId) {
        this.summaryResId = summaryResId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public View.OnClickListener getToggleListener() {
        return toggleListener;
    }

    public void setToggleListener(View.OnClickListener toggleListener) {
        this.toggleListener = toggleListener;
    }
}
