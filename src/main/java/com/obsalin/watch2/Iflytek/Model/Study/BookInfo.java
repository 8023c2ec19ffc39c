package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

/**
 * 课本: one textbook of Speech/getbook. No screen reads its contents yet; they are kept as the
 * server sent them.
 */
public class BookInfo {
    private final JSONObject data;

    public BookInfo(JSONObject json) {
        data = (JSONObject) json.clone();
    }
}
