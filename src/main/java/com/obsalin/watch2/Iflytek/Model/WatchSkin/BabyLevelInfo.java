package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 孩子等级信息: the product config's "baby_level_info" block, a switch and the H5 page that
 * WatchInfoActivity opens for it.
 */
public class BabyLevelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    private String url;

    /**
     * enable is true only when the field equals 1; a missing key reads as 0, so off.
     */
    public BabyLevelInfo(JSONObject json) {
        enable = json.getIntValue("enable") == 1;
        url = json.getString("url");
    }

    public boolean isEnable() {
        return enable;
    }

    public String getUrl() {
        return url;
    }
}
