package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

/**
 * 智能对话: one exchange between the child and the watch's voice assistant. Two entries with the
 * same chat id are the same exchange.
 */
public class DeviceChatInfo {
    /**
     * Increases with time; get_chat_list pages by it.
     */
    private long chatId;
    /**
     * Seconds since the epoch.
     */
    private long createTime;
    /**
     * What the child said.
     */
    private String rawText;
    private String answerText;

    /**
     * Keys "chat_id", "chat_time" (as get_chat_list is paged by), "raw_text" and "answer_text".
     */
    public DeviceChatInfo(JSONObject json) {
        chatId = json.getLongValue("chat_id");
        createTime = json.getLongValue("chat_time");
        rawText = json.getString("raw_text");
        answerText = json.getString("answer_text");
    }

    public long getChatId() {
        return chatId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRawText() {
        return rawText;
    }

    public String getAnswerText() {
        return answerText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DeviceChatInfo && ((DeviceChatInfo) o).chatId == chatId;
    }

    @Override
    public int hashCode() {
        return (int) (chatId ^ (chatId >>> 32));
    }
}
