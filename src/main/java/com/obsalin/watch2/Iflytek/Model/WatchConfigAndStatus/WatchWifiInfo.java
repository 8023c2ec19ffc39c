package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The watch's Wi-Fi setting, cached as the "setwifi" config value: whether the watch joins a
 * network, which one, and its type.
 */
public class WatchWifiInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The network; null when none is set (the setting is off).
     */
    private WifiInfo wifiInfo;
    /**
     * 1 on, 0 off.
     */
    private int wifiEnable;
    private int wifiType;

    public WatchWifiInfo() {
    }

    /**
     * Reads the flat form toJSONObject writes, the same keys setwifi sends: "enable", "type" and,
     * when a network is set, "ssid", "pwd" and "mac".
     */
    public WatchWifiInfo(JSONObject json) {
        wifiEnable = json.getIntValue("enable");
        wifiType = json.getIntValue("type");
        if (json.containsKey("ssid") || json.containsKey("mac")) {
            wifiInfo = new WifiInfo(json);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("enable", wifiEnable);
        json.put("type", wifiType);
        if (wifiInfo != null) {
            json.put("ssid", wifiInfo.getSsid());
            json.put("pwd", wifiInfo.getPwd());
            json.put("mac", wifiInfo.getMac());
        }
        return json;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public int getWifiEnable() {
        return wifiEnable;
    }

    public void setWifiEnable(int wifiEnable) {
        this.wifiEnable = wifiEnable;
    }

    public int getWifiType() {
        return wifiType;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }
}
