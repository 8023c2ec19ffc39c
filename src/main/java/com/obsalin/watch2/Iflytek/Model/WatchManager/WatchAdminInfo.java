package com.obsalin.watch2.Iflytek.Model.WatchManager;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 手表管理员信息: who administers a watch. Kept per watch as toJSONString() in the preference
 * "USER_SA_KEY_WATCH_ADMIN_INFO_" + watchId; the keys are those of the user JSON (UserInfo).
 */
public class WatchAdminInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;
    /**
     * May carry a country code before a "-", e.g. "86-13812345678".
     */
    private String phone;

    public WatchAdminInfo(String userId, String userName, String phone) {
        this.userId = userId;
        this.userName = userName;
        this.phone = phone;
    }

    /**
     * Reads what toJSONString() wrote. Missing keys stay null.
     */
    public WatchAdminInfo(JSONObject json) {
        userId = json.getString("userid");
        userName = json.getString("username");
        phone = json.getString("phone");
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * {"userid":..,"username":..,"phone":..}; null fields are left out.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("userid", userId);
        json.put("username", userName);
        json.put("phone", phone);
        return json.toJSONString();
    }
}
