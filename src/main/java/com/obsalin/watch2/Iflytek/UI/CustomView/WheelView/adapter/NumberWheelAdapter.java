/*
 * Supplies a wheel of consecutive integers from minValue to maxValue inclusive, where index 0 maps
 * to minValue. Each value is shown as plain digits, or through a String.format pattern when one is
 * given.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

public class NumberWheelAdapter extends AbstractWheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    public NumberWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumberWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    /**
     * Unlike the other constructors, this one passes the wheel_item layout and also sets the text
     * colour and the text size in pixels, as every caller passes them.
     */
    public NumberWheelAdapter(Context context, int minValue, int maxValue, int textColor, int textSize) {
        super(context, R.layout.wheel_item, R.id.wheel_item_text);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = null;
        setTextColor(textColor);
        setTextSize(textSize);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            // Example: with minValue 5 and format "%02d", index 3 gives value 8 and text "08";
            // with no format it gives "8".
            int value = minValue + index;
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive, so 0 to 59 gives 60 items; if maxValue is below minValue the
        // count is zero or negative, and getItemText then rejects every index.
        return maxValue - minValue + 1;
    }
}
