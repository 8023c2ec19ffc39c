package com.obsalin.watch2.Iflytek.Model.Chat;

import com.alibaba.fastjson.JSONObject;

/**
 * 群成员: a user or a watch in a chat group.
 *
 * Types: 0 a user, 1 a watch (its id is the watch id). The member grid adds cells of its own
 * with type -1 (add member) and -2 (remove member).
 */
public class GroupMemberInfo {
    /**
     * User id or watch id; "" for the grid's own cells.
     */
    private String id = "";
    private String nickName;
    private String headImageUrl;
    private String phone;
    private int type;
    /**
     * Product type of a watch member; null for users.
     */
    private String productType;
    /**
     * The member's video-call (NIM) account; "" when it has none.
     */
    private String videoClientId = "";

    /**
     * An empty member, for the grid's add and remove cells.
     */
    public GroupMemberInfo() {
    }

    /**
     * Keys "id", "nickname", "headimageurl", "phone", "type", "product_type" and
     * "video_client_id".
     */
    public GroupMemberInfo(JSONObject json) {
        String memberId = json.getString("id");
        id = memberId == null ? "" : memberId;
        nickName = json.getString("nickname");
        headImageUrl = json.getString("headimageurl");
        phone = json.getString("phone");
        type = json.getIntValue("type");
        productType = json.getString("product_type");
        String account = json.getString("video_client_id");
        videoClientId = account == null ? "" : account;
    }

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProductType() {
        return productType;
    }

    public String getVideoClientId() {
        return videoClientId;
    }
}
