package com.obsalin.watch2.Iflytek.Model.Guard;

import com.alibaba.fastjson.JSONObject;

/**
 * 守护地点: the school or the home of the school guard, a circle around a point.
 */
public class GuardSiteInfo {
    private String address = "";
    /**
     * Center, decimal degrees as text.
     */
    private String lat = "";
    private String lon = "";
    /**
     * Radius in metres; the editor offers 100 to 200.
     */
    private int range;

    public GuardSiteInfo() {
    }

    public GuardSiteInfo(GuardSiteInfo other) {
        address = other.address;
        lat = other.lat;
        lon = other.lon;
        range = other.range;
    }

    /**
     * Keys "address", "lat", "lon" and "range", the same as toJSONObject().
     */
    public GuardSiteInfo(JSONObject json) {
        setAddress(json.getString("address"));
        setLat(json.getString("lat"));
        setLon(json.getString("lon"));
        range = json.getIntValue("range");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("address", address);
        json.put("lat", lat);
        json.put("lon", lon);
        json.put("range", range);
        return json;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = orEmpty(address);
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = orEmpty(lat);
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = orEmpty(lon);
    }

    /**
     * The radius in metres.
     */
    public int getRang() {
        return range;
    }

    public void setRang(int range) {
        this.range = range;
    }
}
