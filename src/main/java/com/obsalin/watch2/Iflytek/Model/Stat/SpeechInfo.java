package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

/**
 * 语音报告: the "speech" part of a watch's getreport answer, kept for the watch it belongs to. No
 * screen reads the report's contents yet; they are kept as the server sent them.
 */
public class SpeechInfo {
    private final String watchId;
    private final JSONObject report;

    /**
     * A null json gives an empty report.
     */
    public SpeechInfo(JSONObject json, String watchId) {
        this.watchId = watchId;
        report = json == null ? new JSONObject() : (JSONObject) json.clone();
    }

    public SpeechInfo(SpeechInfo other) {
        watchId = other.watchId;
        report = (JSONObject) other.report.clone();
    }
}
