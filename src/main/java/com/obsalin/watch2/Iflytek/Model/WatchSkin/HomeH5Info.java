package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 主页h5入口: one item of the product config's "home_h5_list", shown as a function tile that
 * opens the page in H5Activity.
 */
public class HomeH5Info implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String iconUrl;
    private String url;

    /**
     * Missing keys stay null, as fastjson's getString gives null for them.
     */
    public HomeH5Info(JSONObject json) {
        name = json.getString("name");
        iconUrl = json.getString("icon_url");
        url = json.getString("url");
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }
}
