package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

/**
 * 功能项: one function tile of the home and mine tabs (FunctionAdapter, WatchSkinAdapter).
 * MainActivity builds these with a key, a name and drawable ids, then binds the click action.
 */
public class FunctionInfo {

    /**
     * What the adapters call when a tile is tapped.
     */
    public interface OnFunctionClickListener {
        void onClick();
    }

    private String key;
    private String name;
    /**
     * Drawable resource id, 0 when not set.
     */
    private int smallIcon;
    /**
     * Drawable resource id, 0 when not set.
     */
    private int bigIcon;
    private boolean unread;
    /**
     * Payload of the tile: a HomeH5Info for "h5" tiles, a WatchMenuFunctionInfo for the menu
     * function tile, null otherwise.
     */
    private Object data;
    private OnFunctionClickListener listener;

    public FunctionInfo() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getBigIcon() {
        return bigIcon;
    }

    public void setBigIcon(int bigIcon) {
        this.bigIcon = bigIcon;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The tap runs action.perform(). A null action clears the listener, so getListener() gives
     * null and the tap does nothing.
     */
    public void setListener(final MainActivity.ActivityAction action) {
        if (action == null) {
            listener = null;
        } else {
            listener = new OnFunctionClickListener() {
                @Override
                public void onClick() {
                    action.perform();
                }
            };
        }
    }

    /**
     * Null until setListener is given an action.
     */
    public OnFunctionClickListener getListener() {
        return listener;
    }
}
