package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 手表使用注意事项: the product config's "use_tips_info" block. When enabled, the image is shown
 * by UseTipsActivity after binding a watch.
 */
public class UseTipsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    private String imageUrl;

    /**
     * enable is true only when the field equals 1; a missing key reads as 0, so off.
     */
    public UseTipsInfo(JSONObject json) {
        enable = json.getIntValue("enable") == 1;
        imageUrl = json.getString("image_url");
    }

    public boolean isEnable() {
        return enable;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
