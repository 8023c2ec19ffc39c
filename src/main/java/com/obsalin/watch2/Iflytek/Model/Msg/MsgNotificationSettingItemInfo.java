package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 消息通知设置项: one app-notification switch of the watch. The key matches the keys of the
 * watch's "app_msg_notify" config (WatchConfigInfo.getMsgNotifyMap()).
 */
public class MsgNotificationSettingItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String msgNotifyKey;
    /**
     * Whether the switch is shown for this product.
     */
    private boolean enable;
    /**
     * 1 on, 0 off; the value saved into "app_msg_notify".
     */
    private int state;

    /**
     * enable is true only when the field equals 1; a missing "state" reads as 0 (off) until the
     * watch's own value is synced onto the item.
     */
    public MsgNotificationSettingItemInfo(JSONObject json) {
        msgNotifyKey = json.getString("msg_notify_key");
        enable = json.getIntValue("enable") == 1;
        state = json.getIntValue("state");
    }

    public String getMsgNotifyKey() {
        return msgNotifyKey;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
