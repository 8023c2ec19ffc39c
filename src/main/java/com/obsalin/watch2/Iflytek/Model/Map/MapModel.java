package com.obsalin.watch2.Iflytek.Model.Map;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 地图模块: the phone's own position, tracked while the app is in front, the map settings, the
 * current watch's electronic fences and its track.
 */
public class MapModel extends ResultCodeMapper {
    private static final String PREF_KEY_MAP_TYPE = "APP_SP_KEY_MAP_TYPE";

    /**
     * Fired when the fence list of the current watch has been loaded or changed.
     */
    public rx.subjects.PublishSubject<Integer> fenceListChanged = rx.subjects.PublishSubject.create();

    /**
     * Fired when the track points of a requested day have arrived.
     */
    public rx.subjects.PublishSubject<Integer> trackListChanged = rx.subjects.PublishSubject.create();

    private List<ElectronicFenceInfo> fenceList = new ArrayList<>();
    private List<LocationInfo> trackList = new ArrayList<>();

    /**
     * Fired with the new type when setMapType changes it.
     */
    public rx.subjects.PublishSubject<Integer> mapTypeChanged = rx.subjects.PublishSubject.create();

    /**
     * Where a map looks while there is nothing to show (Beijing), in the map's own coordinates
     * (type 11, see LocalLatLng).
     */
    public final double defaultLat = 39.915071;
    public final double defaultLng = 116.403907;
    public final int defaultCoordType = 11;

    /**
     * The coordinate system of defaultLat/defaultLng as the place search screen reads them
     * (10 would need converting, see LocalLatLng).
     */
    public int coordType = defaultCoordType;

    /**
     * The city the phone is in, "" while not known; place searches prefer it.
     */
    public String cityName = "";

    /**
     * The phone's last fix; WatchConfigModel compares it with the watch's.
     */
    public double latitude;
    public double longitude;
    public int accuracy;
    public long locationTime;

    /**
     * Where something new on the map (a fence) starts: the default centre in map coordinates
     * (type 11) until the phone has a fix, then that fix as the location provider gives it
     * (type 10, WGS-84, which the screens convert before use).
     */
    public double currentLat = defaultLat;
    public double currentLon = defaultLng;
    public int currentCoordinateType = defaultCoordType;

    /**
     * The city the phone is in, by name; null while unknown.
     */
    public String currentCity;

    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = (int) location.getAccuracy();
            locationTime = location.getTime();
            currentLat = latitude;
            currentLon = longitude;
            currentCoordinateType = 10;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Without the location permission nothing is tracked.
     */
    public void startTracking(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, locationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * One fix of the phone's position, for comparing with the watch's. Without the location
     * permission nothing happens.
     */
    public void startLocation(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 the Baidu map (also when nothing is stored), 1 the AMap map. The choice is kept across
     * starts.
     */
    public int getMapType() {
        return PreferenceUtil.getInt(PREF_KEY_MAP_TYPE, 0);
    }

    /**
     * Which service searches places: 1 Baidu for the Baidu map (type 0), 0 AMap for the AMap map.
     */
    public int getMapProvider() {
        return getMapType() == 1 ? 0 : 1;
    }

    /**
     * Stores the type; mapTypeChanged fires only when it differs from the stored one.
     */
    public void setMapType(int mapType) {
        if (mapType == getMapType()) {
            return;
        }
        PreferenceUtil.putInt(PREF_KEY_MAP_TYPE, mapType);
        mapTypeChanged.onNext(mapType);
    }

    public void stopTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * The fences of the current watch as last loaded, a copy in server order.
     */
    public List<ElectronicFenceInfo> getElectronicFenceList() {
        return new ArrayList<>(fenceList);
    }

    /**
     * A copy of the fence with this id, for editing; a new fence (id "-1") for "-1" or an id not in
     * the list.
     */
    public ElectronicFenceInfo getElectronicFence(String fenceId) {
        for (ElectronicFenceInfo fence : fenceList) {
            if (fence.getId().equals(fenceId)) {
                ElectronicFenceInfo copy = new ElectronicFenceInfo(toJson(fence));
                copy.setId(fence.getId());
                return copy;
            }
        }
        return new ElectronicFenceInfo();
    }

    /**
     * The fence's centre as a line of text.
     */
    public String getFenceAddress(Context context, ElectronicFenceInfo fence) {
        return context.getString(R.string.fence_center_format,
                String.format(Locale.US, "%.6f", fence.getFormatLat()),
                String.format(Locale.US, "%.6f", fence.getFormatLng()));
    }

    /**
     * The remind way as shown on the fence screen: not set, always, or the repeat days with the
     * time span.
     */
    public String getRemindWayText(Context context, ElectronicFenceInfo fence) {
        switch (fence.getType()) {
            case ElectronicFenceInfo.TYPE_WEEK_REPEAT:
                return DateUtil.formatRepeatDays(context, fence.getWeekIntList()) + " " + fence.getTriggerTime();
            case ElectronicFenceInfo.TYPE_ALWAYS:
                return context.getString(R.string.fence_remind_way_always);
            default:
                return context.getString(R.string.fence_remind_way_unset);
        }
    }

    private static JSONObject toJson(ElectronicFenceInfo fence) {
        JSONObject json = new JSONObject();
        json.put("id", fence.getId());
        json.put("name", fence.getName());
        json.put("enable", fence.getEnable());
        json.put("lat", fence.getLat());
        json.put("lon", fence.getLon());
        json.put("range", fence.getRange());
        json.put("type", fence.getType());
        json.put("trigger_time", fence.getTriggerTime());
        json.put("week", fence.getWeek());
        return json;
    }

    /**
     * Loads the current watch's fences; fenceListChanged fires on success.
     */
    public void requestElectronicFenceList(final TokenRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.url = "https://service.example/watch/getfencelist";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                MapModel.this.mapResponse(request);
                if (request.resultCode == 10000) {
                    List<ElectronicFenceInfo> list = new ArrayList<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    for (int i = 0; array != null && i < array.size(); i++) {
                        list.add(new ElectronicFenceInfo(array.getJSONObject(i)));
                    }
                    fenceList = list;
                    fenceListChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Adds (id "-1") or replaces a fence of the current watch with every field of the given one.
     * On success a new fence takes the id the server gives, the list holds it and fenceListChanged
     * fires.
     */
    public void requestSetElectronicFence(final TokenRequest request, final ElectronicFenceInfo fence) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        JSONObject json = toJson(fence);
        for (String key : json.keySet()) {
            params.put(key, String.valueOf(json.get(key)));
        }
        request.url = "https://service.example/watch/setfence";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                MapModel.this.mapResponse(request);
                if (request.resultCode == 10000) {
                    String id = JSON.parseObject(request.responseBody).getString("id");
                    if (id != null) {
                        fence.setId(id);
                    }
                    List<ElectronicFenceInfo> list = new ArrayList<>();
                    boolean replaced = false;
                    for (ElectronicFenceInfo item : fenceList) {
                        if (item.getId().equals(fence.getId())) {
                            list.add(fence);
                            replaced = true;
                        } else {
                            list.add(item);
                        }
                    }
                    if (!replaced) {
                        list.add(fence);
                    }
                    fenceList = list;
                    fenceListChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Deletes a fence of the current watch; on success it leaves the list and fenceListChanged
     * fires.
     */
    public void requestDeleteElectronicFence(final TokenRequest request, final String fenceId) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("id", fenceId);
        request.url = "https://service.example/watch/delfence";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                MapModel.this.mapResponse(request);
                if (request.resultCode == 10000) {
                    List<ElectronicFenceInfo> list = new ArrayList<>();
                    for (ElectronicFenceInfo item : fenceList) {
                        if (!item.getId().equals(fenceId)) {
                            list.add(item);
                        }
                    }
                    fenceList = list;
                    fenceListChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The points of the day last requested with requestTrack, oldest first.
     */
    public List<LocationInfo> getTrackList() {
        return trackList;
    }

    /**
     * Loads the current watch's track between two times (seconds since the epoch, as text); on
     * success getTrackList holds it and trackListChanged fires.
     */
    public void requestTrack(final TokenRequest request, String startSeconds, String endSeconds) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("start", startSeconds);
        params.put("end", endSeconds);
        request.url = "https://service.example/watch/gettrack";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                MapModel.this.mapResponse(request);
                if (request.resultCode == 10000) {
                    List<LocationInfo> list = new ArrayList<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    for (int i = 0; array != null && i < array.size(); i++) {
                        list.add(new LocationInfo(array.getJSONObject(i)));
                    }
                    trackList = list;
                    trackListChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The days between two times (seconds since the epoch) on which the current watch has track
     * points; extras "list" holds them as "yyyy-MM-dd" texts.
     */
    public void requestTrackDates(final TokenRequest request, long startSeconds, long endSeconds) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("start", String.valueOf(startSeconds));
        params.put("end", String.valueOf(endSeconds));
        request.url = "https://service.example/watch/gettrackdates";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                MapModel.this.mapResponse(request);
                if (request.resultCode == 10000) {
                    List<String> dates = new ArrayList<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    for (int i = 0; array != null && i < array.size(); i++) {
                        dates.add(array.getString(i));
                    }
                    request.extras.put("list", dates);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
