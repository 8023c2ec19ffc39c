package com.obsalin.watch2.Iflytek.Model.Chat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 表情: one emoticon of the picker, and the content of a type-5 chat message, whose content_url
 * column holds this object as JSON text.
 */
public class EmoticonInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Number of the image inside the emoticon package; the picker loads "0" + itemId + ".png".
     */
    private int itemId;

    public EmoticonInfo() {
    }

    /**
     * Keys "name" and "item_id". A null object leaves both fields empty.
     */
    public EmoticonInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        name = json.getString("name");
        itemId = json.getIntValue("item_id");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * The form stored as a chat message's content; it reads back with EmoticonInfo(JSONObject).
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("item_id", itemId);
        return json;
    }
}
