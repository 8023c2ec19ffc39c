package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.view.View;

/**
 * One row of WatchItemAdapter: type 0 is the head image (content is its URL), 1 a blank divider,
 * 2 a title with its value. A row with the arrow shown is clickable.
 */
public class SettingItem {
    private int type;
    private String title;
    private String content;
    private boolean showArrow;
    private View.OnClickListener onClickListener;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isClickable() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
