package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 手表菜单功能项: one entry of the watch menu. The product config ("menu_function_info" list)
 * gives every field; the watch's own "menu_config" only gives key and enable, which
 * WatchConfigModel sets through the no-arg constructor.
 */
public class WatchMenuFunctionItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    /**
     * 0 is an on/off switch row; any other value is a row that opens its own settings.
     */
    private int type;
    /**
     * 1 shown on the watch, 0 hidden; the value sent back in "menu_config".
     */
    private int enable;
    /**
     * 1 means the entry is fixed by the product and the watch config may not change it.
     */
    private int required;
    /**
     * Extra options of the entry as the config gives them, e.g. the alpha-egg assistant's
     * "is_show_*" flags (a JSONObject); null when absent.
     */
    private Object data;

    public WatchMenuFunctionItemInfo() {
    }

    /**
     * Missing numbers read as 0 and missing strings stay null.
     */
    public WatchMenuFunctionItemInfo(JSONObject json) {
        key = json.getString("key");
        name = json.getString("name");
        type = json.getIntValue("type");
        enable = json.getIntValue("enable");
        required = json.getIntValue("required");
        data = json.get("data");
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

    public int getType() {
        return type;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getRequired() {
        return required;
    }

    public Object getData() {
        return data;
    }
}
