package com.obsalin.watch2.Iflytek.Model.Chat;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.NetCallRecordInfo;

import java.io.Serializable;

/**
 * 聊天消息: one message of a chat group, as tb_chat keeps it (group_id, msg_id, sender_id,
 * sender_name, sender_headimage_url, type, content_url, send_time, voice_duration, is_read,
 * voice_local_path). fileSize, sending and sendState live only while a message is being sent.
 */
public class ChatMsgInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_VOICE = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_IMAGE = 3;
    /**
     * content is the file id of the video; duration its length in seconds
     */
    public static final int TYPE_VIDEO = 4;
    /**
     * content is the JSON of an EmoticonInfo
     */
    public static final int TYPE_EMOTICON = 5;
    /**
     * 视频通话请求, sent to the group before a call starts
     */
    public static final int TYPE_VIDEO_CALL = 11;
    /**
     * 视频通话记录; content is the JSON of a NetCallRecordInfo
     */
    public static final int TYPE_NET_CALL_RECORD = 10000;

    public static final int STATE_UNREAD = 0;
    public static final int STATE_READ = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_PLAYING = 4;

    public static final int SEND_STATE_NONE = 0;
    public static final int SEND_STATE_FAILED = 1;
    public static final int SEND_STATE_SENT = 2;

    private String groupId;
    /**
     * Server message id; 0 until the server has given one.
     */
    private long msgId;
    private String senderId;
    private String senderName;
    private String senderHeadImageUrl;
    private int type;
    /**
     * Text for text messages, the file id for voice and image messages, JSON for emoticons and
     * call records.
     */
    private String content;
    /**
     * Send time in seconds since the epoch, as a decimal string.
     */
    private String time;
    /**
     * Voice length in seconds.
     */
    private int duration;
    /**
     * Read/play state, one of the STATE_ values.
     */
    private int state;
    /**
     * Local copy of the voice or image file, or null/empty when not downloaded.
     */
    private String filePath;
    private long fileSize;
    private boolean sending;
    private int sendState = SEND_STATE_NONE;
    private EmoticonInfo emoticonInfo;
    private NetCallRecordInfo netCallRecordInfo;

    public ChatMsgInfo() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * The server sends ids as decimal strings. Null, empty or non-numeric text gives 0.
     */
    public void setMsgId(String msgId) {
        long id = 0;
        if (msgId != null) {
            try {
                id = Long.parseLong(msgId.trim());
            } catch (NumberFormatException e) {
                id = 0;
            }
        }
        this.msgId = id;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderHeadImageUrl() {
        return senderHeadImageUrl;
    }

    public void setSenderHeadImageUrl(String senderHeadImageUrl) {
        this.senderHeadImageUrl = senderHeadImageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /**
     * One of the SEND_STATE_ values.
     */
    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public EmoticonInfo getEmoticonInfo() {
        return emoticonInfo;
    }

    public void setEmoticonInfo(EmoticonInfo emoticonInfo) {
        this.emoticonInfo = emoticonInfo;
    }

    public NetCallRecordInfo getNetCallRecordInfo() {
        return netCallRecordInfo;
    }

    public void setNetCallRecordInfo(NetCallRecordInfo netCallRecordInfo) {
        this.netCallRecordInfo = netCallRecordInfo;
    }

    /**
     * URL of the file whose id is the content, with the current user's token, in the form the
     * file service uses for remote resources.
     */
    public String getDownloadFileUrl() {
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        String token = (user == null || user.getToken() == null) ? "" : user.getToken();
        return String.format("http://files.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s",
                content, "YOUR_APP_ID", token);
    }
}
