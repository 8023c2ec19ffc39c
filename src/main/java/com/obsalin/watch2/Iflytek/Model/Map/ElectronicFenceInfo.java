package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 电子围栏: a circle around a center point; the watch reports entering or leaving it (message types
 * 53 and 55, whose data carries this object under "fence"). Passed in Intent extras
 * ("INTENT_KEY_ELECTRONICFENCE_INFO").
 */
public class ElectronicFenceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Remind way not chosen yet.
     */
    public static final int TYPE_UNSET = -1;
    /**
     * Remind on the days in week, during triggerTime.
     */
    public static final int TYPE_WEEK_REPEAT = 0;
    /**
     * Remind at any time.
     */
    public static final int TYPE_ALWAYS = 1;

    /**
     * Server id, a decimal number as text; "-1" for a fence not yet saved.
     */
    private String id = "-1";
    private String name = "";
    /**
     * 1 on, anything else off.
     */
    private int enable = 1;
    /**
     * Center, decimal degrees as text.
     */
    private String lat = "";
    private String lon = "";
    /**
     * Radius in metres; 100 is the smallest the editor offers.
     */
    private int range = 100;
    /**
     * 提醒方式; TYPE_UNSET until chosen.
     */
    private int type = TYPE_UNSET;
    /**
     * Time span the reminder applies in, e.g. "08:00-18:00".
     */
    private String triggerTime = "";
    /**
     * Repeat days joined with commas, 1 = Monday ... 7 = Sunday, e.g. "1,2,3,4,5".
     */
    private String week = "";

    /**
     * A new fence: id "-1", enabled, range 100, remind way unset.
     */
    public ElectronicFenceInfo() {
    }

    /**
     * Keys "id", "name", "enable", "lat", "lon", "range", "type", "trigger_time" and "week". Missing
     * keys keep the defaults of a new fence.
     */
    public ElectronicFenceInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        if (json.containsKey("id")) {
            id = json.getString("id");
        }
        if (json.containsKey("name")) {
            setName(json.getString("name"));
        }
        if (json.containsKey("enable")) {
            enable = json.getIntValue("enable");
        }
        if (json.containsKey("lat")) {
            setLat(json.getString("lat"));
        }
        if (json.containsKey("lon")) {
            setLon(json.getString("lon"));
        }
        if (json.containsKey("range")) {
            range = json.getIntValue("range");
        }
        if (json.containsKey("type")) {
            type = json.getIntValue("type");
        }
        if (json.containsKey("trigger_time")) {
            setTriggerTime(json.getString("trigger_time"));
        }
        if (json.containsKey("week")) {
            setWeek(json.getString("week"));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat == null ? "" : lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon == null ? "" : lon;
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

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(String triggerTime) {
        this.triggerTime = triggerTime == null ? "" : triggerTime;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week == null ? "" : week;
    }

    /**
     * The repeat days as numbers, in the order stored: "1,3,5" gives [1, 3, 5]. Entries that are
     * not numbers are skipped; an empty week gives an empty list.
     */
    public List<Integer> getWeekIntList() {
        ArrayList<Integer> days = new ArrayList<>();
        for (String day : week.split(",")) {
            try {
                days.add(Integer.parseInt(day.trim()));
            } catch (NumberFormatException e) {
                // skip empty or malformed entries
            }
        }
        return days;
    }
}
