package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 手表菜单功能: the product config's "menu_function_info" block, a switch for the menu setting
 * function and the list of menu entries.
 */
public class WatchMenuFunctionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    private List<WatchMenuFunctionItemInfo> list = new ArrayList<>();

    /**
     * enable is true only when the field equals 1. A missing "list" gives an empty list; items
     * that are not JSON objects are skipped.
     */
    public WatchMenuFunctionInfo(JSONObject json) {
        enable = json.getIntValue("enable") == 1;
        JSONArray array = json.getJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    list.add(new WatchMenuFunctionItemInfo((JSONObject) item));
                }
            }
        }
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * The live list, never null; callers may remove entries from it.
     */
    public List<WatchMenuFunctionItemInfo> getList() {
        return list;
    }
}
