package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * Timed power on and off of the watch, cached as the "timingswitch" config value in the text form
 * toString writes.
 */
public class TimingSwitchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean onEnable;
    /**
     * Power-on time in seconds since the epoch; only its time of day counts.
     */
    private long onTime;
    private boolean offEnable;
    /**
     * Power-off time in seconds since the epoch; only its time of day counts.
     */
    private long offTime;

    public TimingSwitchInfo() {
    }

    /**
     * Parses the cached value. The usual form is the JSON object toString writes, with the keys the
     * timingswitch request sends: {"onenable":1,"ontime":28800,"offenable":0,"offtime":79200}.
     * Four fields separated by ",", "|" or ";" in that same order ("1,28800,0,79200") are read as
     * well. An enable flag is on for 1 or true. Null or empty text leaves both switches off at
     * time 0; any other text that is not one of these forms throws IllegalArgumentException
     * (NumberFormatException for a bad number).
     */
    public TimingSwitchInfo(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        String text = value.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            onEnable = json.getBooleanValue("onenable");
            onTime = json.getLongValue("ontime");
            offEnable = json.getBooleanValue("offenable");
            offTime = json.getLongValue("offtime");
            return;
        }

        String[] parts = text.split("[,|;]");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Unknown timing switch value: " + value);
        }
        onEnable = parseEnable(parts[0]);
        onTime = Long.parseLong(parts[1].trim());
        offEnable = parseEnable(parts[2]);
        offTime = Long.parseLong(parts[3].trim());
    }

    private static boolean parseEnable(String part) {
        String text = part.trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("onenable", onEnable ? 1 : 0);
        json.put("ontime", onTime);
        json.put("offenable", offEnable ? 1 : 0);
        json.put("offtime", offTime);
        return json;
    }

    /**
     * The cached form: the JSON text of toJSONObject, which TimingSwitchInfo(String) reads back.
     */
    @Override
    public String toString() {
        return toJSONObject().toJSONString();
    }

    public boolean isOnEnable() {
        return onEnable;
    }

    public void setOnEnable(boolean onEnable) {
        this.onEnable = onEnable;
    }

    public long getOnTime() {
        return onTime;
    }

    public void setOnTime(long onTime) {
        this.onTime = onTime;
    }

    public boolean isOffEnable() {
        return offEnable;
    }

    public void setOffEnable(boolean offEnable) {
        this.offEnable = offEnable;
    }

    public long getOffTime() {
        return offTime;
    }

    public void setOffTime(long offTime) {
        this.offTime = offTime;
    }
}
