package com.obsalin.watch2.Iflytek.Model.Shared;

import com.alibaba.fastjson.JSONObject;

/**
 * 应用版本: the newest version of the app the server offers, and the oldest one it still
 * accepts.
 */
public class AppVersionInfo {
    private int versionCode;
    private String versionName;
    /**
     * Installed versions below this code must update before going on.
     */
    private int clientMinVercode;
    /**
     * What is new, shown when an update is offered.
     */
    private String content;
    /**
     * Shown instead of content when the update is forced.
     */
    private String forceUpdateContent;
    /**
     * Where the APK is downloaded from.
     */
    private String url;
    private String packageName;
    /**
     * Release time in seconds since the epoch, as text.
     */
    private String time;

    /**
     * Keys "version_code", "version_name", "client_min_vercode", "content",
     * "force_update_content", "url", "package_name" and "time".
     */
    public AppVersionInfo(JSONObject json) {
        versionCode = json.getIntValue("version_code");
        versionName = json.getString("version_name");
        clientMinVercode = json.getIntValue("client_min_vercode");
        content = json.getString("content");
        forceUpdateContent = json.getString("force_update_content");
        url = json.getString("url");
        packageName = json.getString("package_name");
        time = json.getString("time");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getClientMinVercode() {
        return clientMinVercode;
    }

    public String getContent() {
        return content;
    }

    public String getForceUpdateContent() {
        return forceUpdateContent;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTime() {
        return time;
    }
}
