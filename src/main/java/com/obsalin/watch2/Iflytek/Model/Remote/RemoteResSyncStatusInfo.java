/*
 * Holds the sync state of remote resources: an upload status code (starting at
 * UPLOAD_STATUS_UNKNOWN), an extra code for how syncing finished (starting at -1) and a record
 * time. The copy constructor copies all three fields, so the snapshot can be changed without
 * touching the source.
 */
package com.obsalin.watch2.Iflytek.Model.Remote;

import java.io.Serializable;

public class RemoteResSyncStatusInfo implements Serializable {

    private static final long serialVersionUID = 96100097914914415L;

    public static final int UPLOAD_STATUS_UNKNOWN = -1;
    public static final int UPLOAD_STATUS_TIMEOUT = -2;
    public static final int UPLOAD_STATUS_EXECUTING = 4;
    public static final int UPLOAD_STATUS_FINISHED = 5;
    public static final int UPLOAD_STATUS_CANCELED = 25;

    private int uploadStatus = UPLOAD_STATUS_UNKNOWN;//远程资源的同步状态
    private int finishedExtraCode = -1;//资源同步结束的额外原因码
    private long recordTime;

    public RemoteResSyncStatusInfo() {

    }

    /**
     * Copies field by field through the accessors; the source must not be null.
     */
    public RemoteResSyncStatusInfo(RemoteResSyncStatusInfo remoteResSyncStatusInfo) {

        setUploadStatus(remoteResSyncStatusInfo.getUploadStatus());
        setFinishedExtraCode(remoteResSyncStatusInfo.getFinishedExtraCode());
        setRecordTime(remoteResSyncStatusInfo.getRecordTime());
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getFinishedExtraCode() {
        return finishedExtraCode;
    }

    public void setFinishedExtraCode(int finishedExtraCode) {
        this.finishedExtraCode = finishedExtraCode;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }
}
