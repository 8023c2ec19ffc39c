package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;

/**
 * 手表状态: the watch's last reported state, as the "watch" object of getcurrentstate gives it and
 * tb_watch_status keeps it.
 */
public class WatchStatusInfo {

    private String watchId;
    /**
     * Latitude and longitude as the server sends them, e.g. "31.820586".
     */
    private String lat;
    private String lon;
    /**
     * Radius of the fix in metres.
     */
    private int accuracy;
    /**
     * Battery level in percent.
     */
    private int electricity;
    /**
     * Time of the fix, seconds since the epoch.
     */
    private long gpsTime;
    /**
     * Time of the status report, seconds since the epoch.
     */
    private long time;
    private boolean isOnline;
    private String netType;
    /**
     * 0 no fix, 1 GPS, 2 Wi-Fi/cell, 5 other (see WatchLocationFragment's labels).
     */
    private int locationType;
    private int walkNum;
    /**
     * Reverse-geocoded address of the fix; null until the app has looked it up.
     */
    private GeoCodeResultInfo geoCodeResultInfo;
    /**
     * 1 while the watch is still locating and a newer fix may follow.
     */
    private int hasMoreData;
    private boolean isIndoor;
    private int sdkProvider;
    private String indoorBuildingId;
    private String indoorFloor;
    private String indoorAddress;
    /**
     * Wi-Fi networks the watch saw: "$"-separated entries, each "|"-separated with the digest
     * first.
     */
    private String encryptWifiList;
    /**
     * Result code of the request that brought this status (10000, 10005 or 10008); set by the
     * screens, not sent by the server and not stored.
     */
    private int finishCode;

    public WatchStatusInfo() {
    }

    /**
     * Reads the "watch" object of getcurrentstate. watchId is the id the request was made for; when
     * it is null the object's "watchid" is used. Keys: "lat", "lon", "accuracy", "electricity",
     * "gps_time", "time", "online", "net_type", "location_type", "walk_num", "has_more_data",
     * "is_indoor", "sdk_provider", "indoor_building_id", "indoor_floor", "indoor_address",
     * "encrypt_wifi_list", and an optional geocode object "address".
     */
    public WatchStatusInfo(JSONObject json, String watchId) {
        this.watchId = watchId != null ? watchId : json.getString("watchid");
        lat = json.getString("lat");
        lon = json.getString("lon");
        accuracy = json.getIntValue("accuracy");
        electricity = json.getIntValue("electricity");
        gpsTime = json.getLongValue("gps_time");
        time = json.getLongValue("time");
        isOnline = json.getBooleanValue("online");
        netType = json.getString("net_type");
        locationType = json.getIntValue("location_type");
        walkNum = json.getIntValue("walk_num");
        Object address = json.get("address");
        if (address instanceof JSONObject) {
            geoCodeResultInfo = new GeoCodeResultInfo((JSONObject) address);
        }
        hasMoreData = json.getIntValue("has_more_data");
        isIndoor = json.getBooleanValue("is_indoor");
        sdkProvider = json.getIntValue("sdk_provider");
        indoorBuildingId = json.getString("indoor_building_id");
        indoorFloor = json.getString("indoor_floor");
        indoorAddress = json.getString("indoor_address");
        encryptWifiList = json.getString("encrypt_wifi_list");
    }

    /**
     * True while the watch is still locating (has_more_data is 1): the screens then poll again.
     */
    public boolean isNeedRefreshWatchState() {
        return hasMoreData == 1;
    }

    /**
     * The latitude as a number; 0 when it is missing or not a number.
     */
    public Double getFormatLat() {
        return parseCoordinate(lat);
    }

    /**
     * The longitude as a number; 0 when it is missing or not a number.
     */
    public Double getFormatLng() {
        return parseCoordinate(lon);
    }

    private static Double parseCoordinate(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public int getWalkNum() {
        return walkNum;
    }

    public void setWalkNum(int walkNum) {
        this.walkNum = walkNum;
    }

    public GeoCodeResultInfo getGeoCodeResultInfo() {
        return geoCodeResultInfo;
    }

    public void setGeoCodeResultInfo(GeoCodeResultInfo geoCodeResultInfo) {
        this.geoCodeResultInfo = geoCodeResultInfo;
    }

    public int getHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(int hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public boolean isIndoor() {
        return isIndoor;
    }

    public void setIndoor(boolean isIndoor) {
        this.isIndoor = isIndoor;
    }

    public int getSdkProvider() {
        return sdkProvider;
    }

    public void setSdkProvider(int sdkProvider) {
        this.sdkProvider = sdkProvider;
    }

    public String getIndoorBuildingId() {
        return indoorBuildingId;
    }

    public void setIndoorBuildingId(String indoorBuildingId) {
        this.indoorBuildingId = indoorBuildingId;
    }

    public String getIndoorFloor() {
        return indoorFloor;
    }

    public void setIndoorFloor(String indoorFloor) {
        this.indoorFloor = indoorFloor;
    }

    public String getIndoorAddress() {
        return indoorAddress;
    }

    public void setIndoorAddress(String indoorAddress) {
        this.indoorAddress = indoorAddress;
    }

    public String getEncryptWifiList() {
        return encryptWifiList;
    }

    public void setEncryptWifiList(String encryptWifiList) {
        this.encryptWifiList = encryptWifiList;
    }

    public int getFinishCode() {
        return finishCode;
    }

    public void setFinishCode(int finishCode) {
        this.finishCode = finishCode;
    }
}
