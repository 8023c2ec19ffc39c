package com.obsalin.watch2.Iflytek.Model.Guard;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;

/**
 * 守护记录: one event of the school guard (left home, arrived at school, late, ...), with where
 * the watch was.
 */
public class GuardRecordInfo {
    /**
     * What happened, as a message type of the guard (e.g. 7, 12, 13, 16, 17).
     */
    private int msgType;
    /**
     * Milliseconds since the epoch.
     */
    private long recordTime;
    private String recordMsg;
    private MsgLocationInfo locationInfo;

    public GuardRecordInfo() {
    }

    /**
     * Keys "msg_type", "record_time" (seconds or milliseconds since the epoch), "record_msg" and
     * "location" (a MsgLocationInfo object).
     */
    public GuardRecordInfo(JSONObject json) {
        msgType = json.getIntValue("msg_type");
        recordTime = DateUtil.convertTime(json.getLongValue("record_time"));
        recordMsg = json.getString("record_msg");
        JSONObject location = json.getJSONObject("location");
        locationInfo = location == null ? new MsgLocationInfo() : new MsgLocationInfo(location);
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public String getRecordMsg() {
        return recordMsg;
    }

    public void setRecordMsg(String recordMsg) {
        this.recordMsg = recordMsg;
    }

    public MsgLocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(MsgLocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
