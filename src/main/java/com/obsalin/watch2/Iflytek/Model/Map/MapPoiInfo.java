/*
 * Carries one place's name, address and coordinates, read from JSON by the constructor and written
 * back by toJSONObject under the same four keys. Unlike the address parts, name and address may be
 * null, because the constructor and setters store them as given.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 兴趣点: a place from a map search or a reverse geocode. Passed in Intent extras
 * ("INTENT_KEY_SITE_INFO").
 */
public class MapPoiInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private double lat;
    private double lng;

    public MapPoiInfo() {
    }

    /**
     * Keys "name", "address", "lat" and "lng" (numbers or numeric strings).
     */
    public MapPoiInfo(JSONObject json) {
        // A null object leaves name and address null and both coordinates 0.
        if (json == null) {
            return;
        }
        name = json.getString("name");
        address = json.getString("address");
        // getDoubleValue gives 0 for a missing or null key, so a place without coordinates ends up
        // at 0, 0.
        lat = json.getDoubleValue("lat");
        lng = json.getDoubleValue("lng");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("address", address);
        json.put("lat", lat);
        json.put("lng", lng);
        return json;
    }
}
