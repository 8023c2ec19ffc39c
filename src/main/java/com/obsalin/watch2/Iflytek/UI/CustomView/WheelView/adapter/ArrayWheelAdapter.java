/*
 * Supplies wheel items from a fixed array, shown in the wheel_item layout's text view; an index
 * outside the array yields null text.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

public class ArrayWheelAdapter<T> extends AbstractWheelAdapter {

    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context, R.layout.wheel_item, R.id.wheel_item_text);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < items.length) {
            T item = items[index];
            // Text elements are returned as they are, and any other element is shown through its
            // toString().
            if (item instanceof CharSequence) {
                return (CharSequence) item;
            }
            return item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
