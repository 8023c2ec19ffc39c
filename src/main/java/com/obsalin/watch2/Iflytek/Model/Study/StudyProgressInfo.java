package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

/**
 * 学习进度: one entry of Speech/getstudybybook. No screen reads its contents yet; they are kept
 * as the server sent them.
 */
public class StudyProgressInfo {
    private final JSONObject data;

    public StudyProgressInfo(JSONObject json) {
        data = (JSONObject) json.clone();
    }
}
