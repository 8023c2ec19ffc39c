package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 轨迹点: one position of the watch on its track for a day.
 */
public class LocationInfo {
    /**
     * Decimal degrees as text.
     */
    private String lat = "";
    private String lon = "";
    /**
     * Radius of uncertainty in metres.
     */
    private int accuracy;
    /**
     * How the position was found: 1 GPS, 2 base station or Wi-Fi, 5 beacon.
     */
    private int type;
    /**
     * When the position was worked out, in seconds since the epoch.
     */
    private long calcTime;

    /**
     * Keys "lat", "lon", "accuracy", "location_type" and "calc_time".
     */
    public LocationInfo(JSONObject json) {
        String latText = json.getString("lat");
        lat = latText == null ? "" : latText;
        String lonText = json.getString("lon");
        lon = lonText == null ? "" : lonText;
        accuracy = json.getIntValue("accuracy");
        type = json.getIntValue("location_type");
        calcTime = json.getLongValue("calc_time");
    }

    /**
     * The latitude as a number; 0 when it is empty or not a number.
     */
    public double getFormatLat() {
        return parseDegrees(lat);
    }

    /**
     * The longitude as a number; 0 when it is empty or not a number.
     */
    public double getFormatLng() {
        return parseDegrees(lon);
    }

    private static double parseDegrees(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getType() {
        return type;
    }

    public long getCalcTime() {
        return calcTime;
    }
}
