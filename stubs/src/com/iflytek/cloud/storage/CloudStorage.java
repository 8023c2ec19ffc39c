// Stand-in for the iFlytek cloud storage SDK (not served by any registry): uploads a file and
// downloads a stored file by its id. The file service's host is replaced by the app's server setting (the preference
// APP_SP_KEY_SERVER_BASE_URL, as RequestClient uses it), so files come from the stand-in server.
package com.iflytek.cloud.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class CloudStorage {
    private static final String FILE_HOST = "http://files.example";

    private final Context context;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DownloadTaskCallBack> callbacks = new HashMap<>();
    private boolean testUrl;
    private String downloadPath;

    private CloudStorage(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public static CloudStorage createCloudStorage(Context context, String appId) {
        return new CloudStorage(context, appId);
    }

    /** Kept only: the stand-in has one file service. */
    public void setIsTestUrlString(boolean testUrl) {
        this.testUrl = testUrl;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /** params: "fid" (the stored file's id) and "token". */
    public String getDownloadUrl(Map params) {
        return host() + "/rest/v1/file/" + encode(params.get("fid")) + "?appid=" + encode(appId)
                + "&token=" + encode(params.get("token"));
    }

    /**
     * Fetches the file on a thread of its own into the download path, named by its id. The
     * callback hears onAdded, status 2 when it starts and status 4 when it ends; the path is empty
     * when it failed.
     */
    public void download(Map params, DownloadTaskCallBack callBack) {
        final String url = getDownloadUrl(params);
        final File target = new File(downloadPath == null ? context.getCacheDir().getPath() : downloadPath,
                String.valueOf(params.get("fid")));
        callbacks.put(url, callBack);
        tell(url, new DownloadObserverInfo(DownloadObserverInfo.STATUS_PENDING, url, ""), true);
        tell(url, new DownloadObserverInfo(DownloadObserverInfo.STATUS_RUNNING, url, ""), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = fetch(url, target) ? target.getAbsolutePath() : "";
                tell(url, new DownloadObserverInfo(DownloadObserverInfo.STATUS_SUCCESS, url, path), false);
            }
        }, "CloudStorage-download").start();
    }

    /** Told on the main thread with the stored file's id, or null when the upload failed. */
    public interface UploadCallback {
        void onUploaded(String fid);
    }

    /** Sends the file's bytes to the file service on a thread of its own. */
    public void upload(final String filePath, final UploadCallback callBack) {
        final String url = host() + "/rest/v1/file/upload?appid=" + encode(appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fid = send(url, new File(filePath));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onUploaded(fid);
                    }
                });
            }
        }, "CloudStorage-upload").start();
    }

    private static String send(String url, File file) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        answer.write(buffer, 0, n);
                    }
                    String fid = answer.toString("UTF-8").trim();
                    return fid.isEmpty() ? null : fid;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String host() {
        String base = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getString("APP_SP_KEY_SERVER_BASE_URL", "");
        return base == null || base.trim().isEmpty() ? FILE_HOST : base.trim();
    }

    public void removeDownloadCallback(String url) {
        final DownloadTaskCallBack callBack = callbacks.remove(url);
        if (callBack != null) {
            callBack.onRemoved(new DownloadObserverInfo(DownloadObserverInfo.STATUS_SUCCESS, url, ""));
        }
    }

    private void tell(final String url, final DownloadObserverInfo info, final boolean added) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTaskCallBack callBack = callbacks.get(url);
                if (callBack == null) {
                    return;
                }
                if (added) {
                    callBack.onAdded(info);
                } else {
                    callBack.onStatusChanged(info);
                }
            }
        });
    }

    private static boolean fetch(String url, File target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return false;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(Object value) {
        try {
            return URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
