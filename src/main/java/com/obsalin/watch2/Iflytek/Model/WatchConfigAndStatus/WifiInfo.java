package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One Wi-Fi network: an entry of the watch's getwifis list, the network sent with setwifi, or the
 * family Wi-Fi of the guard settings.
 */
public class WifiInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ssid;
    private String pwd;
    /**
     * The access point's BSSID, e.g. "a0:b1:c2:d3:e4:f5".
     */
    private String mac;

    public WifiInfo() {
    }

    public WifiInfo(WifiInfo other) {
        ssid = other.ssid;
        pwd = other.pwd;
        mac = other.mac;
    }

    /**
     * Keys as setwifi sends them: "ssid", "pwd" and "mac".
     */
    public WifiInfo(JSONObject json) {
        ssid = json.getString("ssid");
        pwd = json.getString("pwd");
        mac = json.getString("mac");
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
