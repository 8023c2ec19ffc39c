// Stand-in for the NetEase NIM SDK (not served by any registry): what a message carries besides
// its text; for an avchat message it is the call record (AVChatAttachment).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
}
