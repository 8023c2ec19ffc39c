package com.obsalin.watch2.Iflytek.Model.Remote;

/**
 * State of one remote operation (shooting a photo, recording a voice) on a watch.
 */
public class RemoteOperationInfo {
    public enum RemoteOperationType {
        REMOTE_OPERATION_TYPE_CAMERA,
        REMOTE_OPERATION_TYPE_VOICE
    }

    public enum RemoteOperationState {
        REMOTE_OPERATION_STATE_WAITING,
        REMOTE_OPERATION_STATE_GETTING,
        REMOTE_OPERATION_STATE_SUCCESS,
        REMOTE_OPERATION_STATE_FAIL,
        REMOTE_OPERATION_STATE_REQUEST_SHOOT_FAIL,
        REMOTE_OPERATION_STATE_TIMEOUT
    }

    private RemoteOperationState state;
    /**
     * The result code of the request that asked the watch to shoot, when that failed.
     */
    private int requestShootFailCode;
    /**
     * The watch's own code (extra_code) that came with the failure.
     */
    private int extraCode;

    public RemoteOperationInfo(RemoteOperationState state, int requestShootFailCode, int extraCode) {
        this.state = state;
        this.requestShootFailCode = requestShootFailCode;
        this.extraCode = extraCode;
    }

    public RemoteOperationState getState() {
        return state;
    }

    public int getRequestShootFailCode() {
        return requestShootFailCode;
    }

    public int getExtraCode() {
        return extraCode;
    }
}
