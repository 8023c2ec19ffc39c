/*
 * Serializable holder for the signed-in user's profile, login token and video-session credentials.
 * It can be built empty, as a field-by-field copy, or from a server JSON object.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {
    /**
     * 用户id
     */
    private String id;

    /**
     * 电话，可含以“-”分隔的国家码
     */
    private String phone;

    /**
     * 用户名
     */
    private String name;

    /**
     * 用户头像地址
     */
    private String headImage;

    /**
     * 用户登录token
     */
    private String token;

    /**
     * 视频会话客户端id
     */
    private String videoClientId;

    /**
     * 视频会话客户端token
     */
    private String videoClientToken;

    public UserInfo() {
    }

    /**
     * Copies each field reference. A null argument leaves every field null.
     */
    public UserInfo(UserInfo other) {
        if (other != null) {
            this.id = other.getId();
            this.phone = other.getPhone();
            this.name = other.getName();
            this.headImage = other.getHeadImage();
            this.token = other.getToken();
            this.videoClientId = other.getVideoClientId();
            this.videoClientToken = other.getVideoClientToken();
        }
    }

    /**
     * Maps server keys such as userid, username, headimageurl and video_client_id onto the fields.
     * fastjson's getString gives null for an absent key, and a null object leaves all fields null.
     */
    public UserInfo(JSONObject userJSON) {
        if (userJSON != null) {
            this.id = userJSON.getString("userid");
            this.phone = userJSON.getString("phone");
            this.name = userJSON.getString("username");
            this.headImage = userJSON.getString("headimageurl");
            this.token = userJSON.getString("token");
            this.videoClientId = userJSON.getString("video_client_id");
            this.videoClientToken = userJSON
                    .getString("video_client_token");
        }
    }

    /**
     * Fixed serialization version. Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -6204808607948381192L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Splits phone at the first hyphen, so "1-5550100" gives "1". A phone with no hyphen is given
     * "+86". phone must not be null, since contains is called on it.
     */
    public String getPhoneCountryCode() {
        if (!this.phone.contains("-")) {
            return "+86";
        }

        return this.phone.substring(0,this.phone.indexOf("-"));
    }

    /**
     * Complement of getPhoneCountryCode: it returns the text after the first hyphen, so
     * "1-5550100" gives "5550100". With no hyphen the whole phone is returned.
     */
    public String getPhoneNumber() {
        if (!this.phone.contains("-")) {
            return this.phone;
        }

        return this.phone.substring(this.phone.indexOf("-")+1);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVideoClientId() {
        return videoClientId;
    }

    public void setVideoClientId(String videoClientId) {
        this.videoClientId = videoClientId;
    }

    public String getVideoClientToken() {
        return videoClientToken;
    }

    public void setVideoClientToken(String videoClientToken) {
        this.videoClientToken = videoClientToken;
    }
}
