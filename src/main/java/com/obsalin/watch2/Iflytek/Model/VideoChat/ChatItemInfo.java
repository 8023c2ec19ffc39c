package com.obsalin.watch2.Iflytek.Model.VideoChat;

/**
 * 视频通话: the state of the one video call in progress (NIM AVChat), incoming or outgoing.
 */
public class ChatItemInfo {
    public enum CallDirection {
        CallDirection_In,
        CallDirection_Out
    }

    /**
     * In the order a call goes through them.
     */
    public enum CallState {
        CallState_Init,
        /**
         * Ringing, on either side.
         */
        CallState_Pending,
        CallState_StartConnect,
        CallState_Connecting,
        CallState_Talking,
        CallState_End
    }

    /**
     * Why the call ended; "Local" is this phone, "Peer" the other side.
     */
    public enum CallEndCode {
        CallEndCode_LocalHangup,
        CallEndCode_LocalCancel,
        CallEndCode_LocalReject,
        CallEndCode_LocalResponseTimeOut,
        CallEndCode_PeerHangup,
        CallEndCode_PeerCancel,
        CallEndCode_PeerReject,
        CallEndCode_PeerBusy,
        CallEndCode_PeerResponseTimeOut,
        CallEndCode_StartError,
        CallEndCode_ResponseError,
        CallEndCode_EstablishedFailedAfterResponse,
        CallEndCode_DisconnectedError,
        CallEndCode_NetDisconnectedError
    }

    /**
     * NIM's chat id; -1 for an outgoing call until NIM gives one.
     */
    private long callID;
    private CallDirection callDirection;
    /**
     * NIM accounts (video client ids) of the calling and the called side.
     */
    private String caller;
    private String callee;
    /**
     * NIM's AVChatType of the call.
     */
    private Enum<?> callType;
    private CallState callState = CallState.CallState_Init;
    /**
     * When talking began, in seconds since the epoch; 0 before.
     */
    private long startTime;
    /**
     * Set when the call ends.
     */
    private CallEndCode endCode;
    /**
     * The SDK's error code behind an error end; 0 when there is none.
     */
    private int endExtraErrorCode;

    /**
     * A call in CallState_Init with nothing else set.
     */
    public ChatItemInfo() {
    }

    public long getCallID() {
        return callID;
    }

    public void setCallID(long callID) {
        this.callID = callID;
    }

    public CallDirection getCallDirection() {
        return callDirection;
    }

    public void setCallDirection(CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    /**
     * Takes NIM's AVChatType.
     */
    public void setCallType(Enum<?> callType) {
        this.callType = callType;
    }

    public CallState getCallState() {
        return callState;
    }

    /**
     * Entering CallState_Talking the first time stamps the start time.
     */
    public void setCallState(CallState callState) {
        if (callState == CallState.CallState_Talking && startTime == 0) {
            startTime = System.currentTimeMillis() / 1000;
        }
        this.callState = callState;
    }

    public long getStartTime() {
        return startTime;
    }

    public CallEndCode getEndCode() {
        return endCode;
    }

    public void setEndCode(CallEndCode endCode) {
        this.endCode = endCode;
    }

    public int getEndExtraErrorCode() {
        return endExtraErrorCode;
    }

    public void setEndExtraErrorCode(int endExtraErrorCode) {
        this.endExtraErrorCode = endExtraErrorCode;
    }
}
