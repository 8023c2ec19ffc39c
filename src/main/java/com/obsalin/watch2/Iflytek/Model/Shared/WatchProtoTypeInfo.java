package com.obsalin.watch2.Iflytek.Model.Shared;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The hardware prototype of one watch. WatchConfigModel treats prototype 1 specially: when the
 * phone sees a Wi-Fi the watch reported, a newer and more precise phone fix replaces the watch's.
 */
public class WatchProtoTypeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String watchId;
    private int protoType;

    public WatchProtoTypeInfo() {
    }

    public WatchProtoTypeInfo(String watchId, int protoType) {
        this.watchId = watchId;
        this.protoType = protoType;
    }

    /**
     * Keys "watchid" and "prototype"; a missing prototype reads as 0.
     */
    public WatchProtoTypeInfo(JSONObject json) {
        watchId = json.getString("watchid");
        protoType = json.getIntValue("prototype");
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public int getProtoType() {
        return protoType;
    }

    public void setProtoType(int protoType) {
        this.protoType = protoType;
    }
}
