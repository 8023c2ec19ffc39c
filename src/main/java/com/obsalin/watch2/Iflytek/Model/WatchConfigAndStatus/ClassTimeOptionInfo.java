package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * Options that apply to all class times, cached as the "class_time_option" config value. Each
 * flag is 1 for allowed and 0 for not allowed.
 */
public class ClassTimeOptionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Whether the emergency call works during class time.
     */
    private int allowEmergencyCall;
    /**
     * Whether class times are lifted on holidays.
     */
    private int holidayAllow;

    public ClassTimeOptionInfo() {
    }

    /**
     * Keys "allow_emergency_call" and "holiday_allow", as toJSONObject writes them. Missing keys
     * read as 0.
     */
    public ClassTimeOptionInfo(JSONObject json) {
        allowEmergencyCall = json.getIntValue("allow_emergency_call");
        holidayAllow = json.getIntValue("holiday_allow");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("allow_emergency_call", allowEmergencyCall);
        json.put("holiday_allow", holidayAllow);
        return json;
    }

    public int getAllowEmergencyCall() {
        return allowEmergencyCall;
    }

    public void setAllowEmergencyCall(int allowEmergencyCall) {
        this.allowEmergencyCall = allowEmergencyCall;
    }

    public int getHolidayAllow() {
        return holidayAllow;
    }

    public void setHolidayAllow(int holidayAllow) {
        this.holidayAllow = holidayAllow;
    }
}
