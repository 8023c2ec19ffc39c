package com.obsalin.watch2.Iflytek.Model.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;

/**
 * 地图模块: the phone's own position, tracked while the app is in front, and the map settings.
 */
public class MapModel {
    private static final String PREF_KEY_MAP_TYPE = "APP_SP_KEY_MAP_TYPE";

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

    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = (int) location.getAccuracy();
            locationTime = location.getTime();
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
}
