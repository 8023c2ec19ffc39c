/*
 * Holds one bound watch as a flat set of fields, filled field by field from the watch-list JSON or
 * copied from another instance. Fields are read and written through plain getters and setters; the
 * watch's own number has two pairs of accessors over the same field. Nothing is checked or
 * normalised on the way in, so a key missing from the JSON leaves its default: null for strings, 0
 * for numbers and false for flags.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;

import java.io.Serializable;

/**
 * 手表信息: one bound watch, as the watch list and the login answer give it and tb_watch_list keeps it.
 */
public class WatchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * The watch's own number; getWatchPhone and getWatchPhoneNum name the same field.
     */
    private String watchPhone;
    private String shortPhoneNum;
    private String secondPhoneNum;
    private boolean isOnline;
    private String birth;
    private int electricity;
    private String height;
    private String weight;
    private String firmwareVersion;
    private String headImageUrl;
    private boolean isAdmin;
    private String productType;
    private String relation;
    /**
     * Starts as UnKnow so an instance made by the no-arg constructor has a sex value until setSex
     * is called; the JSON constructor always replaces it.
     */
    private Sex sex = Sex.UnKnow;
    /**
     * 绑定时间
     */
    private long time;
    /**
     * Same as sex: UnKnow until set, and always overwritten by the JSON constructor.
     */
    private GradeLevel gradeLevel = GradeLevel.UnKnow;
    private String classNumber;
    private String imei;

    public WatchInfo() {
    }

    /**
     * Copies each field one by one, so the copy shares the same String, Sex and GradeLevel
     * references as the source; any new field must also be added here, or copies will silently
     * keep its default.
     */
    public WatchInfo(WatchInfo other) {
        id = other.id;
        name = other.name;
        watchPhone = other.watchPhone;
        shortPhoneNum = other.shortPhoneNum;
        secondPhoneNum = other.secondPhoneNum;
        isOnline = other.isOnline;
        birth = other.birth;
        electricity = other.electricity;
        height = other.height;
        weight = other.weight;
        firmwareVersion = other.firmwareVersion;
        headImageUrl = other.headImageUrl;
        isAdmin = other.isAdmin;
        productType = other.productType;
        relation = other.relation;
        sex = other.sex;
        time = other.time;
        gradeLevel = other.gradeLevel;
        classNumber = other.classNumber;
        imei = other.imei;
    }

    /**
     * Keys as the watch list sends them; they match the params of watch/editinfo.
     */
    public WatchInfo(JSONObject json) {
        // fastjson's getString gives null for an absent key, so each string field below stays null
        // when the server leaves its key out.
        id = json.getString("watchid");
        name = json.getString("watchname");
        watchPhone = json.getString("watchphone");
        shortPhoneNum = json.getString("short_phone");
        secondPhoneNum = json.getString("second_phone");
        // getBooleanValue yields false when "online" is absent, so a watch with no status reads as
        // offline.
        isOnline = json.getBooleanValue("online");
        birth = json.getString("birth");
        // getIntValue yields 0 for a missing "electricity", which cannot be told apart from a
        // battery actually reported as 0.
        electricity = json.getIntValue("electricity");
        height = json.getString("height");
        weight = json.getString("weight");
        firmwareVersion = json.getString("firmware_version");
        headImageUrl = json.getString("headimageurl");
        isAdmin = json.getBooleanValue("is_admin");
        productType = json.getString("product_type");
        relation = json.getString("relation");
        // A missing "sex" key reaches Sex.valueOf as 0, since getIntValue returns 0 for absent
        // keys; what 0 maps to is decided by Sex.
        sex = Sex.valueOf(json.getIntValue("sex"));
        // The binding time; absent gives 0.
        time = json.getLongValue("time");
        // As with sex, a missing "grade" is passed to GradeLevel.valueOf as 0.
        gradeLevel = GradeLevel.valueOf(json.getIntValue("grade"));
        classNumber = json.getString("class_no");
        imei = json.getString("imei");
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
        this.name = name;
    }

    public String getWatchPhone() {
        return watchPhone;
    }

    public void setWatchPhone(String watchPhone) {
        this.watchPhone = watchPhone;
    }

    /**
     * Returns the same field as getWatchPhone; the two names are interchangeable.
     */
    public String getWatchPhoneNum() {
        return watchPhone;
    }

    /**
     * Writes the same field as setWatchPhone, so whichever setter runs last wins.
     */
    public void setWatchPhoneNum(String watchPhoneNum) {
        this.watchPhone = watchPhoneNum;
    }

    public String getShortPhoneNum() {
        return shortPhoneNum;
    }

    public void setShortPhoneNum(String shortPhoneNum) {
        this.shortPhoneNum = shortPhoneNum;
    }

    public String getSecondPhoneNum() {
        return secondPhoneNum;
    }

    public void setSecondPhoneNum(String secondPhoneNum) {
        this.secondPhoneNum = secondPhoneNum;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Named setIsOnline while the getter is isOnline().
     */
    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public GradeLevel getGradeLevel() {
        return gradeLevel;
    }

    public void setGradeLevel(GradeLevel gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public String getClassNumber() {
        return classNumber;
    }

    public void setClassNumber(String classNumber) {
        this.classNumber = classNumber;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
