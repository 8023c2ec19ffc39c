package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知设置: the product config's "msg_notification_setting" block, a switch for the
 * notification setting screen and the switches it lists.
 */
public class MsgNotificationSettingInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    private List<MsgNotificationSettingItemInfo> list = new ArrayList<>();

    /**
     * enable is true only when the field equals 1. A missing "list" gives an empty list; items
     * that are not JSON objects are skipped.
     */
    public MsgNotificationSettingInfo(JSONObject json) {
        enable = json.getIntValue("enable") == 1;
        JSONArray array = json.getJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    list.add(new MsgNotificationSettingItemInfo((JSONObject) item));
                }
            }
        }
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * The live list, never null. The setting screen toggles states on these same objects.
     */
    public List<MsgNotificationSettingItemInfo> getList() {
        return list;
    }
}
