package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView;

/**
 * Told when a WheelView's current item changes. Callers implement either name; the wheel calls
 * onChanged, which hands on to onWheelChanged unless it is overridden.
 */
public interface OnWheelChangedListener {

    default void onChanged(WheelView wheel, int oldValue, int newValue) {
        onWheelChanged(wheel, oldValue, newValue);
    }

    default void onWheelChanged(WheelView wheel, int oldValue, int newValue) {
    }
}
