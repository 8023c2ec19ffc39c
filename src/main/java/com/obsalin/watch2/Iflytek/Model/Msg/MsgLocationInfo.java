package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息位置: where the watch was when it sent a message or guard record; the "location" object of a
 * message's data. Passed in Intent extras ("INTENT_KEY_LOCATION_INFO", or inside a MsgInfo).
 */
public class MsgLocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Format of getTime(). Shared and not thread-safe: use it on the main thread only.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final int TYPE_NONE = 0;
    public static final int TYPE_GPS = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_LBS = 5;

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
     * How the position was found, one of the TYPE_ values; TYPE_NONE means no position.
     */
    private int type = TYPE_NONE;
    /**
     * When the position was found, in TIME_SDF format.
     */
    private String time = "";

    /**
     * No position (TYPE_NONE).
     */
    public MsgLocationInfo() {
    }

    /**
     * Keys "lat", "lon", "accuracy", "location_type" and "time". "time" may be TIME_SDF text or
     * seconds since the epoch; seconds are turned into TIME_SDF text.
     */
    public MsgLocationInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        lat = orEmpty(json.getString("lat"));
        lon = orEmpty(json.getString("lon"));
        accuracy = json.getIntValue("accuracy");
        type = json.getIntValue("location_type");
        Object rawTime = json.get("time");
        if (rawTime instanceof Number) {
            time = formatSeconds(((Number) rawTime).longValue());
        } else if (rawTime != null && rawTime.toString().trim().matches("\\d+")) {
            time = formatSeconds(Long.parseLong(rawTime.toString().trim()));
        } else {
            time = rawTime == null ? "" : rawTime.toString();
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String formatSeconds(long seconds) {
        synchronized (TIME_SDF) {
            return TIME_SDF.format(new Date(seconds * 1000));
        }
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

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = orEmpty(time);
    }
}
