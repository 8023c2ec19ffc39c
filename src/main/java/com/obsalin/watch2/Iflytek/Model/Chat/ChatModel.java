package com.obsalin.watch2.Iflytek.Model.Chat;

/**
 * The Chat area's model; AppManager creates it and releases it at logout.
 */
public class ChatModel {
    public void release() {
    }
}
