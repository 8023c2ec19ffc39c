// Stand-in for the iFlytek download SDK (not served by any registry): the callback of one
// download, told on the main thread.
package com.iflytek.download;

public interface DownloadTaskCallBack {
    void onAdded(DownloadObserverInfo info);

    void onStatusChanged(DownloadObserverInfo info);

    void onProgress(DownloadObserverInfo info);

    void onRemoved(DownloadObserverInfo info);
}
