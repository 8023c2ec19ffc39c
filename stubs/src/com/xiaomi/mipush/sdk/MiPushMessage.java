/*
 * Stand-in for the Xiaomi push SDK (not served by any registry): one pushed message.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String messageId;
    private final String content;

    public MiPushMessage(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }
}
