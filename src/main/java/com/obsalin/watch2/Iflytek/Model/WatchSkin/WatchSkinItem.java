package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import android.view.View;

/**
 * 皮肤列表项: one row of WatchSkinAdapter's mixed list. getViewType picks the row layout; the
 * other fields are used by the row types that show them.
 */
public class WatchSkinItem {

    /**
     * Title only, not clickable.
     */
    public static final int VIEW_TYPE_TEXT = 0;
    /**
     * Round image with title and subtitle.
     */
    public static final int VIEW_TYPE_IMAGE = 1;
    /**
     * Icon, title, subtitle and badge, or the wrapped FunctionInfo when set.
     */
    public static final int VIEW_TYPE_FUNCTION = 2;
    /**
     * Button with the title as text and an optional background.
     */
    public static final int VIEW_TYPE_BUTTON = 3;
    /**
     * Empty spacer.
     */
    public static final int VIEW_TYPE_SPACE = 4;

    private int viewType;
    private String title;
    private String subtitle;
    private String imageUrl;
    /**
     * Drawable resource ids; 0 means none, and the layout's own is kept.
     */
    private int iconResId;
    private int backgroundResId;
    private boolean badgeVisible;
    private View.OnClickListener onClickListener;
    private FunctionInfo functionInfo;

    public WatchSkinItem() {
    }

    public WatchSkinItem(int viewType) {
        this.viewType = viewType;
    }

    /**
     * A function row showing the given tile.
     */
    public WatchSkinItem(FunctionInfo functionInfo) {
        this.viewType = VIEW_TYPE_FUNCTION;
        this.functionInfo = functionInfo;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    public boolean isBadgeVisible() {
        return badgeVisible;
    }

    public void setBadgeVisible(boolean badgeVisible) {
        this.badgeVisible = badgeVisible;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public FunctionInfo getFunctionInfo() {
        return functionInfo;
    }

    public void setFunctionInfo(FunctionInfo functionInfo) {
        this.functionInfo = functionInfo;
    }
}
