// Stand-in for the iFlytek download SDK (not served by any registry): the state of one download.
package com.iflytek.download;

public class DownloadObserverInfo {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESS = 4;

    private final int status;
    private final String url;
    private final String filePath;

    public DownloadObserverInfo(int status, String url, String filePath) {
        this.status = status;
        this.url = url;
        this.filePath = filePath;
    }

    /** STATUS_PENDING, STATUS_RUNNING, or STATUS_SUCCESS once it ended (filePath empty when it failed). */
    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
