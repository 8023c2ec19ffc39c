package com.obsalin.watch2.Iflytek.Model.Chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天群组: a chat group and its members.
 *
 * Types: 0 a group made by a user, 1 the family group of one watch (made by the system, bound to
 * getWatchId()), 2 a two-member private chat (video calls go through these).
 */
public class GroupInfo {
    private String id;
    private String name;
    private int type;
    /**
     * User id of the creator; "" for system groups.
     */
    private String creator = "";
    private String creatorName;
    /**
     * The watch of a type 1 group.
     */
    private String watchId;
    private String watchName;
    /**
     * In the order the server lists them; the avatar slots of the group list follow it.
     */
    private final List<GroupMemberInfo> groupMemberInfoList = new ArrayList<>();

    /**
     * Keys "groupid", "name", "type", "creator", "creator_name", "watchid", "watchname" and
     * "members" (an array of GroupMemberInfo objects).
     */
    public GroupInfo(JSONObject json) {
        id = json.getString("groupid");
        name = json.getString("name");
        type = json.getIntValue("type");
        String creatorId = json.getString("creator");
        creator = creatorId == null ? "" : creatorId;
        creatorName = json.getString("creator_name");
        watchId = json.getString("watchid");
        watchName = json.getString("watchname");
        JSONArray members = json.getJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                groupMemberInfoList.add(new GroupMemberInfo(members.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getCreator() {
        return creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getWatchId() {
        return watchId;
    }

    public String getWatchName() {
        return watchName;
    }

    /**
     * The live member list, never null.
     */
    public List<GroupMemberInfo> getGroupMemberInfoList() {
        return groupMemberInfoList;
    }
}
