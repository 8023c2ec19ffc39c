package com.obsalin.watch2.Iflytek.Model.VideoChat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频通话记录: one finished call, shown in the chat as a type-10000 message whose content_url
 * column holds toJSONObject() as text.
 */
public class NetCallRecordInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * How the call ended. The constant names match the IM SDK's call record states, so a state
     * read from the SDK maps by name; anything else is Unknown.
     */
    public enum State {
        Unknown(0),
        /**
         * 接通; duration is the talk time
         */
        Success(1),
        /**
         * 未接通 (not answered, or cancelled by the caller)
         */
        Missed(2),
        /**
         * 被拒绝
         */
        Rejected(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        /**
         * The int stored under "state".
         */
        public int toIntValue() {
            return value;
        }

        public static State valueOf(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Unknown;
        }

        public static State fromName(String name) {
            for (State state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return Unknown;
        }
    }

    /**
     * Also used as the chat message id of the record, so it must stay the same for every update
     * of one call.
     */
    private long callId;
    /**
     * Video account of the caller.
     */
    private String account;
    /**
     * Video accounts taking part in the call, as Strings, without repeats.
     */
    private ArrayList<Object> idList = new ArrayList<>();
    /**
     * Talk time in seconds.
     */
    private int duration;
    private State state = State.Unknown;

    public NetCallRecordInfo() {
    }

    /**
     * Reads the stored form: keys "call_id", "account", "ids" (array of accounts), "duration"
     * (seconds) and "state" (State.toIntValue). A null object gives an empty Unknown record.
     */
    public NetCallRecordInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        callId = json.getLongValue("call_id");
        account = json.getString("account");
        JSONArray ids = json.getJSONArray("ids");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                addId(ids.getString(i));
            }
        }
        duration = json.getIntValue("duration");
        state = State.valueOf(json.getIntValue("state"));
    }

    /**
     * Reads an avchat message of the IM SDK: its server id is the call id, the sender is the
     * caller, sender and session account are the ids, and the attached record gives state and
     * duration. A message without a record gives an Unknown record of 0 seconds.
     */
    public NetCallRecordInfo(IMMessage message) {
        callId = message.getServerId();
        account = message.getFromAccount();
        addId(message.getFromAccount());
        addId(message.getSessionId());
        if (message.getAttachment() instanceof AVChatAttachment) {
            AVChatAttachment record = (AVChatAttachment) message.getAttachment();
            duration = record.getDuration();
            state = record.getState() == null ? State.Unknown : State.fromName(record.getState().name());
        }
    }

    private void addId(String id) {
        if (id != null && id.length() > 0 && !idList.contains(id)) {
            idList.add(id);
        }
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * The live list; every entry is a String.
     */
    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = new ArrayList<>();
        if (idList != null) {
            for (Object id : idList) {
                addId(id == null ? null : id.toString());
            }
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = (state == null) ? State.Unknown : state;
    }

    /**
     * The stored form read back by NetCallRecordInfo(JSONObject).
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("call_id", callId);
        json.put("account", account);
        JSONArray ids = new JSONArray();
        ids.addAll(idList);
        json.put("ids", ids);
        json.put("duration", duration);
        json.put("state", state.toIntValue());
        return json;
    }
}
