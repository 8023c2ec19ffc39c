package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;

/**
 * 绑定请求: someone asks the watch's admin to let them bind the watch. Listed among the messages
 * of the watch.
 */
public class BindRequestInfo {
    /**
     * Server id; larger is newer.
     */
    private long id;
    private String watchId;
    private String watchName;
    /**
     * The user who asks.
     */
    private String userName;
    private String phone = "";
    /**
     * What the user is to the child, e.g. "Dad".
     */
    private String relation;
    /**
     * When it was asked, in seconds since the epoch.
     */
    private long time;
    /**
     * 0 waiting for the admin, 1 approved, 2 rejected.
     */
    private int bindState;
    /**
     * 0 unread, 1 read.
     */
    private int state;

    /**
     * Keys "id", "watchid", "watchname", "username", "phone", "relation", "time", "bind_state" and
     * "state", the same as toJSONObject().
     */
    public BindRequestInfo(JSONObject json) {
        id = json.getLongValue("id");
        watchId = json.getString("watchid");
        watchName = json.getString("watchname");
        userName = json.getString("username");
        String phoneText = json.getString("phone");
        phone = phoneText == null ? "" : phoneText;
        relation = json.getString("relation");
        time = json.getLongValue("time");
        bindState = json.getIntValue("bind_state");
        state = json.getIntValue("state");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("watchid", watchId);
        json.put("watchname", watchName);
        json.put("username", userName);
        json.put("phone", phone);
        json.put("relation", relation);
        json.put("time", time);
        json.put("bind_state", bindState);
        json.put("state", state);
        return json;
    }

    public long getId() {
        return id;
    }

    public String getWatchId() {
        return watchId;
    }

    public String getWatchName() {
        return watchName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public String getRelation() {
        return relation;
    }

    public long getTime() {
        return time;
    }

    public int getBindState() {
        return bindState;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True while the request is both unread and waiting for the admin.
     */
    public boolean isUnreadRequest() {
        return state == 0 && bindState == 0;
    }
}
