/*
 * Holds one watch contact in memory: two phone/short-number pairs, a name, permission flags,
 * display and auto-answer settings, an order number and optional links to a user, a friend watch
 * and a group. An instance comes from one of three constructors: defaults for a contact not yet on
 * the server (with a locally generated id), a server JSON object, or a field-by-field copy of
 * another instance. The emergency, normal and monitor flags travel as one comma-separated "type"
 * string, which the JSON constructor reads and getType rebuilds. getContactsType derives the
 * contact's kind from whichever link id is set.
 */
package com.obsalin.watch2.Iflytek.Model.Contacts;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.UUID;

public class ContactsInfo implements Serializable {
    private static final long serialVersionUID = -3843344716929046978L;

    /**
     * ContactsModel tests ids with contains() on this prefix to spot contacts the server has not
     * stored yet, and sends those with the id "-1" so the server creates them.
     */
    public static final String APP_LOCAL_ID = "app_local";  // app 本地生成的唯一id 前缀

    /**
     * Values for autoAnswerTime, in seconds; NOT_AUTO_ANSWER is the default set by the field
     * initializer and the no-arg constructor.
     */
    public final static int AUTO_ANSWER_IMMEDIATELY = 0;
    public final static int AUTO_ANSWER_AFTER_TEN_SECONDS = 10;
    public final static int NOT_AUTO_ANSWER = -1;

    public static final int DISPLAY_CLOSE = 0;
    public static final int DISPLAY_OPEN = 1;

    public static final int CONTACTS_TYPE_NORMAL = 0;   // 正常通讯录联系人
    public static final int CONTACTS_TYPE_BIND_USER = 1;    // 有 userid 的绑定用户
    public static final int CONTACTS_TYPE_WATCH_FRIEND = 2; // 有 friend_watchid 的手表好友


    /**
     * Passed to ContactsModel.deleteContact, where only CONTACTS_DELETE_TYPE_NORMAL removes the
     * contact from the in-memory list; the persisted list is updated for either value.
     */
    public static final int CONTACTS_DELETE_TYPE_NORMAL = 0;   // 正常删除通讯录联系人
    public static final int CONTACTS_DELETE_TYPE_UNBIND_AND_DISMISS_GROUP = 1;  // 删除通讯录联系人并取消绑定好友关系同时解散群组

    /**
     * ContactsModel.findContact answers this id with a fresh default contact, and saveContact
     * sends it as the id of a contact that still has a local id.
     */
    public static final String CONTACTS_ID_NEW_CONTACTS = "-1";

    private String id;
    private String phone;
    private String shortNumber;
    private String phone2;
    private String shortNumber2;
    private String name;

    private boolean isHaveAuthorityEmergency;
    private boolean isHaveAuthorityNormal;
    private boolean isHaveAuthorityMonitor;
    private boolean isHaveAuthorityRemoteShoot;
    private boolean isHaveAuthorityRemoteRecord;

    private String headImageUrl = "";
    private boolean isDisplayPhoneNumber;
    private boolean isDisplayShortNumber;

    private int autoAnswerTime = NOT_AUTO_ANSWER;    // 自动接听时间(单位: 秒), 0 为立即自动接听, -1 为 不自动接听

    /**
     * Integer.MAX_VALUE until a number is assigned: the server's "ordernum" after a first save, or
     * the 1-based list position in ContactsModel.saveAllContacts.
     */
    private int orderNum = Integer.MAX_VALUE;

    private String friendWatchId;
    private String userId;
    private String groupId;
    private String groupType;

    /**
     * Sets every String field to "" rather than null, grants only the normal permission, shows
     * both numbers and disables auto answer. Each call creates a new local id, so two new contacts
     * get different ids.
     */
    public ContactsInfo() {
        setId(getNewContactsLocalId());
        setName("");
        setPhone("");
        setShortNumber("");
        setPhone2("");
        setShortNumber2("");
        setIsHaveAuthorityNormal(true);     // 默认拥有普通权限
        setIsHaveAuthorityEmergency(false);
        setIsHaveAuthorityMonitor(false);
        setIsHaveAuthorityRemoteShoot(false);
        setIsHaveAuthorityRemoteRecord(false);
        setHeadImageUrl("");
        setDisplayPhoneNumber(true);
        setDisplayShortNumber(true);
        setAutoAnswerTime(NOT_AUTO_ANSWER);
        setOrderNum(Integer.MAX_VALUE);
        setFriendWatchId("");
        setUserId("");
        setGroupId("");
        setGroupType("");
    }

    /**
     * fastjson's getString returns null for an absent key, so string fields built here can be
     * null, unlike those from the no-arg constructor. getIntValue returns 0 for an absent key.
     */
    public ContactsInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("id"));
        setName(jsonObject.getString("name"));
        setPhone(jsonObject.getString("phone"));
        setShortNumber(jsonObject.getString("short_num"));
        setPhone2(jsonObject.getString("phone2"));
        setShortNumber2(jsonObject.getString("short_num2"));

        String type = jsonObject.getString("type");
        // Digits are found with contains(), so "1,3" sets emergency and monitor and clears normal.
        // An empty or missing type clears all three, including the normal permission that the
        // no-arg constructor grants.
        if (!TextUtils.isEmpty(type)) {
            setIsHaveAuthorityEmergency(type.contains("1"));
            setIsHaveAuthorityNormal(type.contains("2"));
            setIsHaveAuthorityMonitor(type.contains("3"));
        } else {
            setIsHaveAuthorityEmergency(false);
            setIsHaveAuthorityNormal(false);
            setIsHaveAuthorityMonitor(false);
        }

        // These two permissions have their own keys and are not part of "type"; any value other
        // than 1, including a missing key, reads as false.
        setIsHaveAuthorityRemoteShoot(jsonObject.getIntValue("remote_photo") == 1);
        setIsHaveAuthorityRemoteRecord(jsonObject.getIntValue("remote_tape") == 1);
        setHeadImageUrl(jsonObject.getString("headimageurl"));
        setDisplayPhoneNumber(jsonObject.getIntValue("is_show_phone_number") == 1);
        setDisplayShortNumber(jsonObject.getIntValue("is_show_short_phone_number") == 1);

        // A missing auto_answer becomes 0, which equals AUTO_ANSWER_IMMEDIATELY, and a missing
        // ordernum becomes 0 rather than Integer.MAX_VALUE.
        setAutoAnswerTime(jsonObject.getIntValue("auto_answer"));
        setOrderNum(jsonObject.getIntValue("ordernum"));

        setFriendWatchId(jsonObject.getString("friend_watchid"));
        setUserId(jsonObject.getString("userid"));
        setGroupId(jsonObject.getString("groupid"));
        setGroupType(jsonObject.getString("group_type"));
    }

    /**
     * Copies every field, including the id, so the copy matches the original in id-based lookups.
     * All fields are Strings, ints or booleans, so later setter calls on the copy do not change
     * the original.
     */
    public ContactsInfo(ContactsInfo contactsInfo) {
        setId(contactsInfo.getId());
        setName(contactsInfo.getName());
        setPhone(contactsInfo.getPhone());
        setShortNumber(contactsInfo.getShortNumber());
        setPhone2(contactsInfo.getPhone2());
        setShortNumber2(contactsInfo.getShortNumber2());

        setIsHaveAuthorityEmergency(contactsInfo.isHaveAuthorityEmergency());
        setIsHaveAuthorityNormal(contactsInfo.isHaveAuthorityNormal());
        setIsHaveAuthorityMonitor(contactsInfo.isHaveAuthorityMonitor());
        setIsHaveAuthorityRemoteShoot(contactsInfo.isHaveAuthorityRemoteShoot());
        setIsHaveAuthorityRemoteRecord(contactsInfo.isHaveAuthorityRemoteRecord());

        setHeadImageUrl(contactsInfo.getHeadImageUrl());
        setDisplayPhoneNumber(contactsInfo.isDisplayPhoneNumber());
        setDisplayShortNumber(contactsInfo.isDisplayShortNumber());
        setAutoAnswerTime(contactsInfo.getAutoAnswerTime());
        setOrderNum(contactsInfo.getOrderNum());

        setFriendWatchId(contactsInfo.getFriendWatchId());
        setUserId(contactsInfo.getUserId());
        setGroupId(contactsInfo.getGroupId());
        setGroupType(contactsInfo.getGroupType());
    }

    // the new id contains "app_local"
    private String getNewContactsLocalId() {
        return APP_LOCAL_ID + UUID.randomUUID();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getShortNumber2() {
        return shortNumber2;
    }

    public void setShortNumber2(String shortNumber2) {
        this.shortNumber2 = shortNumber2;
    }

    public boolean isHaveAuthorityEmergency() {
        return isHaveAuthorityEmergency;
    }

    public void setIsHaveAuthorityEmergency(boolean isHaveAuthorityEmergency) {
        this.isHaveAuthorityEmergency = isHaveAuthorityEmergency;
    }

    public boolean isHaveAuthorityNormal() {
        return isHaveAuthorityNormal;
    }

    public void setIsHaveAuthorityNormal(boolean isHaveAuthorityNormal) {
        this.isHaveAuthorityNormal = isHaveAuthorityNormal;
    }

    public boolean isHaveAuthorityMonitor() {
        return isHaveAuthorityMonitor;
    }

    public void setIsHaveAuthorityMonitor(boolean isHaveAuthorityMonitor) {
        this.isHaveAuthorityMonitor = isHaveAuthorityMonitor;
    }

    public boolean isHaveAuthorityRemoteShoot() {
        return isHaveAuthorityRemoteShoot;
    }

    public void setIsHaveAuthorityRemoteShoot(boolean isHaveAuthorityRemoteShoot) {
        this.isHaveAuthorityRemoteShoot = isHaveAuthorityRemoteShoot;
    }

    public boolean isHaveAuthorityRemoteRecord() {
        return isHaveAuthorityRemoteRecord;
    }

    public void setIsHaveAuthorityRemoteRecord(boolean isHaveAuthorityRemoteRecord) {
        this.isHaveAuthorityRemoteRecord = isHaveAuthorityRemoteRecord;
    }

    /**
     * Rebuilds the "type" string in ascending digit order, with commas only between entries. With
     * emergency off and normal and monitor on, the result is "2,3"; with all three off it is "".
     * The JSON constructor reads this format back, and the remote-shoot and remote-record flags
     * are left out of it.
     */
    public String getType() {
        String type = "";

        if (isHaveAuthorityEmergency()) {
            type = type.concat("1");
        }

        if (isHaveAuthorityNormal()) {
            if (!type.equals("")) {
                type = type.concat(",");
            }
            type = type.concat("2");
        }

        if (isHaveAuthorityMonitor()) {
            if (!type.equals("")) {
                type = type.concat(",");
            }
            type = type.concat("3");
        }

        return type;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public boolean isDisplayPhoneNumber() {
        return isDisplayPhoneNumber;
    }

    public void setDisplayPhoneNumber(boolean displayPhoneNumber) {
        isDisplayPhoneNumber = displayPhoneNumber;
    }

    public boolean isDisplayShortNumber() {
        return isDisplayShortNumber;
    }

    public void setDisplayShortNumber(boolean displayShortNumber) {
        isDisplayShortNumber = displayShortNumber;
    }

    public int getAutoAnswerTime() {
        return autoAnswerTime;
    }

    public void setAutoAnswerTime(int autoAnswerTime) {
        this.autoAnswerTime = autoAnswerTime;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public String getFriendWatchId() {
        return friendWatchId;
    }

    public void setFriendWatchId(String friendWatchId) {
        this.friendWatchId = friendWatchId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * The user id is checked first, so a contact with both a user id and a friend watch id counts
     * as a bound user. Null and "" both count as unset.
     */
    public int getContactsType() {
        if (!TextUtils.isEmpty(getUserId())) {
            return CONTACTS_TYPE_BIND_USER;
        }

        if (!TextUtils.isEmpty(getFriendWatchId())) {
            return CONTACTS_TYPE_WATCH_FRIEND;
        }

        return CONTACTS_TYPE_NORMAL;
    }

}
