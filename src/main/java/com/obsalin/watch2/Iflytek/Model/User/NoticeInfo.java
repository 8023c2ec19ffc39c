package com.obsalin.watch2.Iflytek.Model.User;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 通知: one app notice from misc/GetNotice, shown by MainActivity as a dialog. Built from the
 * notice's "content" string after it has been parsed as JSON.
 */
public class NoticeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String msg;

    /**
     * Missing keys stay null.
     */
    public NoticeInfo(JSONObject json) {
        title = json.getString("title");
        msg = json.getString("msg");
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }
}
