package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter;

import android.content.Context;
import android.graphics.Color;

import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapters.WheelViewAdapter;

/**
 * Base of the wheel adapters: item texts plus the look the wheel draws them with.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    protected Context context;
    protected int itemResourceId;
    protected int itemTextResourceId;

    private int textColor = Color.GRAY;
    private int textSize = 0;
    private int currentValue = -1;
    private int unitRes = 0;

    protected AbstractWheelAdapter(Context context) {
        this(context, 0, 0);
    }

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    @Override
    public abstract CharSequence getItemText(int index);

    @Override
    public abstract int getItemsCount();

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Text size in pixels; 0 leaves the wheel's own size.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * A string resource shown after each item's text (e.g. a unit); 0 for none.
     */
    public void setUnitRes(int unitRes) {
        this.unitRes = unitRes;
    }

    public int getUnitRes() {
        return unitRes;
    }
}
