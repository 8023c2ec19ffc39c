package com.obsalin.watch2.Iflytek.Model.Shared;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * 行政区: one region of the address picker (nation, province, city, county or street) and the
 * regions directly below it.
 */
public class District {
    /**
     * Region code, e.g. "110000".
     */
    private String code;
    private String name;
    /**
     * Depth in the picker, 1 nation ... 5 street; set by the picker, 0 until then.
     */
    private int level;
    private final ArrayList<District> children = new ArrayList<>();

    /**
     * Keys "code", "name" and "children" (an array of District objects; missing for a region
     * whose children are not loaded or that has none).
     */
    public District(JSONObject json) {
        code = json.getString("code");
        name = json.getString("name");
        JSONArray items = json.getJSONArray("children");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                children.add(new District(items.getJSONObject(i)));
            }
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The live list of regions below, empty when there are none.
     */
    public ArrayList<District> getChildren() {
        return children;
    }
}
