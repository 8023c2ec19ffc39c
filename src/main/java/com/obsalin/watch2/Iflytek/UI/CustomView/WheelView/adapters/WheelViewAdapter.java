package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapters;

/**
 * What a WheelView shows: a count of items and the text of each.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);
}
