package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

/**
 * 运动报告: the "sport" part of a watch's getreport answer, kept for the watch it belongs to, as
 * the server sent it. The course tab shows today's "steps", "sport_time" (minutes) and
 * "calorie" (kcal); a missing figure reads 0.
 */
public class SportInfo {
    private final String watchId;
    private final JSONObject report;

    /**
     * A null json gives an empty report.
     */
    public SportInfo(JSONObject json, String watchId) {
        this.watchId = watchId;
        report = json == null ? new JSONObject() : (JSONObject) json.clone();
    }

    public SportInfo(SportInfo other) {
        watchId = other.watchId;
        report = (JSONObject) other.report.clone();
    }

    public String getWatchId() {
        return watchId;
    }

    public int getSteps() {
        return report.getIntValue("steps");
    }

    public int getSportTime() {
        return report.getIntValue("sport_time");
    }

    public int getCalorie() {
        return report.getIntValue("calorie");
    }
}
