package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

/**
 * 性别类型
 */
public enum Sex {
    /**
     * The int is sent as "sex" and stored in tb_watch_list, and read back with valueOf(int).
     */
    UnKnow(0),
    Man(1),
    Woman(2);

    private int value;

    Sex(int value) {
        this.value = value;
    }

    public String toString(Context context) {
        switch (this) {
            case Man:
                return context.getString(R.string.sex_man);
            case Woman:
                return context.getString(R.string.sex_woman);
            case UnKnow:
            default:
                return context.getString(R.string.sex_unknown);
        }
    }

    public int toIntValue() {
        return value;
    }

    public String toIntString() {
        return String.valueOf(value);
    }

    /**
     * Anything but 1 and 2 gives UnKnow.
     */
    public static Sex valueOf(int sex) {
        switch (sex) {
            case 1:
                return Man;
            case 2:
                return Woman;
            default:
                return UnKnow;
        }
    }
}
