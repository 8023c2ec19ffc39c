/*
 * Holds one remote resource record (capture, album item, voice or video) built from a server JSON
 * object, together with client-side download and playback state. The JSON constructor copies the
 * server fields and resets the local state to ready, not playing, with no cached files. The two
 * URL getters build file-service addresses from the uri, the app id and the current login token.
 * For video, the uri is itself a JSON object of file ids. getResCategory folds the numeric type
 * into a coarser enum, and getDataSize formats byte counts for display.
 */
package com.obsalin.watch2.Iflytek.Model.Remote;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteResInfo implements Serializable {

    private static final long serialVersionUID = -4473315979528109408L;

    public static final int REMOTE_RES_TYPE_REMOTE_CAMERA = 1;//远程抓拍
    public static final int REMOTE_RES_TYPE_WATCH_ALBUM = 2;//手表相册
    public static final int REMOTE_RES_TYPE_REMOTE_VOICE = 3;//远程语音
    public static final int REMOTE_RES_TYPE_WATCH_VIDEO = 4;

    public static final int REMOTE_RECORD_DOWNLOAD_STATE_READY = 10;
    public static final int REMOTE_RECORD_DOWNLOAD_STATE_DOWNLOADING = 11;
    public static final int REMOTE_RECORD_DOWNLOAD_STATE_SUCCESS = 12;
    public static final int REMOTE_RECORD_DOWNLOAD_STATE_FAILED = 13;
    public static final int REMOTE_RECORD_DOWNLOAD_STATE_EXPIRED = 14;
    public static final int REMOTE_RECORD_DOWNLOAD_STATE_CANCELED = 15;

    private long id;//资源id
    private long size;//资源大小，单位：B
    private int duration;//资源播放时长
    private int resType;//资源类型 1: 远程拍照 2: 手表相册 3: 远程语音 4: 远程视频
    private String uri = "";//文件uri
    private Date createTime = new Date();//创建时间
    private int downloadState;//下载状态
    private String cacheFilePath = "";//缓存文件路径
    private String thumbnailFilePath = "";//缩略图文件路径
    private boolean isPlaying = false;//当前是否正在播放


    public RemoteResInfo() {

    }

    /**
     * Expects "id" and "size" to be present: fastjson's getLong returns a null Long when a key is
     * absent, and unboxing it for the long setters throws. getIntValue gives 0 for a missing
     * "duration" or "type".
     */
    public RemoteResInfo(JSONObject recordJson) {

        setId(recordJson.getLong("id"));
        setUri(recordJson.getString("uri"));
        setSize(recordJson.getLong("size"));
        setDuration(recordJson.getIntValue("duration"));
        setResType(recordJson.getIntValue("type"));

        // The time is parsed in the device's default time zone and locale. A missing value
        // (parse(null)) or a malformed one is caught below, so the record keeps the current time
        // instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date tempDate = new Date();
        try {
            tempDate = sdf.parse(recordJson.getString("create_time"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCreateTime(tempDate);
        // Local state always starts fresh from server data; download and playback code update
        // these fields later.
        setDownloadState(REMOTE_RECORD_DOWNLOAD_STATE_READY);
        setCacheFilePath("");
        setThumbnailFilePath("");
        setPlaying(false);
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * The token is read on each call, so the URL reflects whoever is logged in now. For video, the
     * file id is the "video_fid" entry of the JSON uri. If that parse fails, control falls through
     * and the raw uri string is used as the id, like every other type.
     */
    public String getDownloadFileUrl() {

        if (resType == REMOTE_RES_TYPE_WATCH_VIDEO) {

            try {

                JSONObject uriJson = JSONObject.parseObject(uri);

                return String.format("http://files.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s",
                        uriJson.getString("video_fid"), "YOUR_APP_ID", AppManager.getInstance().getSharedModel().getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return String.format("http://files.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s",
                uri, "YOUR_APP_ID", AppManager.getInstance().getSharedModel().getToken());
    }

    /**
     * Only video records carry a thumbnail id ("thumb_fid" inside the JSON uri). Other types, or a
     * uri that fails to parse, yield an empty string rather than null.
     */
    public String getThumbnailFileDownloadUrl() {

        if (resType == REMOTE_RES_TYPE_WATCH_VIDEO) {

            try {

                JSONObject uriJson = JSONObject.parseObject(uri);

                return String.format("http://files.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s",
                        uriJson.getString("thumb_fid"), "YOUR_APP_ID", AppManager.getInstance().getSharedModel().getToken());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {

            return "";
        }
    }

    public RemoteResCategory getResCategory() {

        // WATCH_ALBUM is the default, so any resType not matched below, including unknown values,
        // is reported as album.
        RemoteResCategory remoteResCategory = RemoteResCategory.WATCH_ALBUM;

        switch (resType) {

            case REMOTE_RES_TYPE_REMOTE_CAMERA:
                remoteResCategory = RemoteResCategory.REMOTE_CAMERA;
                break;

            case REMOTE_RES_TYPE_REMOTE_VOICE:
                remoteResCategory = RemoteResCategory.REMOTE_VOICE;
                break;

            case REMOTE_RES_TYPE_WATCH_ALBUM:
                break;

            case REMOTE_RES_TYPE_WATCH_VIDEO:
                //视频的类型也归为手表相册
                break;
        }

        return remoteResCategory;
    }

    public enum RemoteResCategory {
        REMOTE_CAMERA,
        REMOTE_VOICE,
        WATCH_ALBUM
    }

    /**
     * Picks the unit by threshold. Sizes under 153.6 bytes (0.15KB), including zero and negatives,
     * show as "0.1KB". The upper bound 1048524.8 is 1023.95 × 1024, so anything that would round
     * to "1024KB" switches to MB instead. The value is rounded half-up to one decimal. Examples:
     * 1536 → 1.5 → "1.5KB"; 2048 → 2.0 → "2KB"; 5242880 → 5.0 → "5MB".
     */
    public static String getDataSize(long size) {

        if (size < 153.6F)   //小于0.15KB时显示为0.1KB
        {
            return "0.1KB";
        } else if (size < 1.0485248E06F) {
            String strSize = "" + new BigDecimal(size / ((float) 1024)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            // Drops a trailing ".0" so whole numbers print without a decimal, e.g. "2.0" becomes
            // "2".
            if (strSize.endsWith(".0")) {
                strSize = strSize.substring(0, strSize.length() - 2);
            }
            return strSize + "KB";
        } else {
            String strSize = "" + new BigDecimal(size / ((float) 1024 * 1024)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            if (strSize.endsWith(".0")) {
                strSize = strSize.substring(0, strSize.length() - 2);
            }
            return strSize + "MB";
        }
    }
}
