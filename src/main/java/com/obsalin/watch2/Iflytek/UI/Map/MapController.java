package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.obsalin.watch2.Iflytek.Model.Map.AddressComponentInfo;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 地图控制器: one facade over the map SDK for every screen that shows a map. Markers and circles are
 * handed back as Object tokens that the screens pass back to move, restyle or select them.
 *
 * Map type 0 is the Baidu map and 1 the AMap map. AMap's MapView loads native libraries, which
 * cannot load on the JVM the app is built and tested on, so every type is drawn by the Baidu map
 * view; the type is kept and switchMapType keeps the same view.
 */
public class MapController {

    /** Map modes of getMapMode/setMapMode: flat, and tilted to show buildings. */
    public static final int MAP_MODE_NORMAL = 20;
    public static final int MAP_MODE_3D = 21;

    /** Result codes of reverseGeoCode (ErrorMessages words them). */
    public static final int GEOCODE_OK = 10000;
    public static final int GEOCODE_NETWORK_ERROR = 12;
    public static final int GEOCODE_NOT_FOUND = 16;
    public static final int GEOCODE_FAILED = 17;

    /** The tilt of MAP_MODE_3D, in degrees. */
    private static final float OVERLOOK_3D = -45f;

    public interface GeoCodeCallback {
        /**
         * code is GEOCODE_OK with the address in info, or an error code with info null. point is
         * the one given to reverseGeoCode.
         */
        default void onGeoCodeResult(int code, String msg, LocalLatLng point, GeoCodeResultInfo info) {
            onResult(code, msg, point, info);
        }

        /** The same answer under the name MsgNotificationPositionDetailActivity overrides. */
        default void onResult(int code, String msg, LocalLatLng point, GeoCodeResultInfo info) {
        }
    }

    public interface MapClickListener {
        void onMapClick();
    }

    public interface MapClickListener2 {
        void onMapClick(double lat, double lng);
    }

    public interface OnMapClickListener extends MapClickListener2 {
    }

    public interface MapMarkerClickListener {
        void onMarkerClick(Object marker);
    }

    public interface MapIdleListener {
        void onMapIdle();
    }

    public interface MapLocationListener {
        void onLocationChanged(double lat, double lon, float accuracy, String address, String cityCode);
    }

    private final Context context;
    private int mapType;
    private MapView mapView;
    private BaiduMap baiduMap;
    private boolean mapReady;
    private int mapMode = MAP_MODE_NORMAL;
    /** The points includePoint collected; null while there are none. */
    private LatLngBounds.Builder includedPoints;
    /** The markers on the map, oldest first. */
    private final List<Marker> markers = new ArrayList<>();
    /** Markers that do not answer clicks. */
    private final Set<Object> fixedMarkers = new HashSet<>();
    private Object infoWindowMarker;
    private final List<GeoCoder> geoCoders = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideInfoWindowTask = new Runnable() {
        @Override
        public void run() {
            clearInfoWindow();
        }
    };

    private MapClickListener mapClickListener;
    private MapClickListener2 mapClickListener2;
    private MapMarkerClickListener markerClickListener;
    private MapIdleListener idleListener;

    public MapController(int mapType, Context context) {
        this.mapType = mapType;
        this.context = context;
    }

    // Lifecycle

    /**
     * Puts the map view at the bottom of container. Screens that only locate the phone
     * (startLocation) do not call it and have no map.
     */
    public void onCreate(Bundle savedInstanceState, ViewGroup container) {
        mapView = new MapView(context);
        mapView.onCreate(context, savedInstanceState);
        container.addView(mapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapReady = true;
                if (idleListener != null) {
                    idleListener.onMapIdle();
                }
            }
        });
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick();
                }
                if (mapClickListener2 != null) {
                    mapClickListener2.onMapClick(point.latitude, point.longitude);
                }
            }
        });
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (markerClickListener == null || fixedMarkers.contains(marker)) {
                    return false;
                }
                markerClickListener.onMarkerClick(marker);
                return true;
            }
        });
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /** Drops the answers still to come of reverseGeoCode. */
    public void onDestroy() {
        handler.removeCallbacks(hideInfoWindowTask);
        for (GeoCoder geoCoder : geoCoders) {
            geoCoder.destroy();
        }
        geoCoders.clear();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void destroy() {
        onDestroy();
    }

    /** True once the map has loaded; setOnMapIdleListener is told then. */
    public boolean isMapReady() {
        return mapReady;
    }

    /** No zoom buttons: the screens zoom by gesture. */
    public void initMapSettings() {
        mapView.showZoomControls(false);
    }

    // Camera

    public void moveTo(LocalLatLng point) {
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(toLatLng(point)));
    }

    public void animateTo(LocalLatLng point, long durationMs) {
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(toLatLng(point)), (int) durationMs);
    }

    public void setCenter(LocalLatLng point) {
        moveTo(point);
    }

    public float getZoom() {
        return baiduMap.getMapStatus().zoom;
    }

    /** The map keeps the zoom within its own range. */
    public void setZoom(float zoom) {
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
    }

    public float getZoomLevel() {
        return getZoom();
    }

    public void setZoomLevel(float zoom) {
        setZoom(zoom);
    }

    public float getMaxZoomLevel() {
        return baiduMap.getMaxZoomLevel();
    }

    /**
     * Shows all points, then changes the zoom by zoomOffset (negative: a little wider) and keeps it
     * at maxZoom at most. No points: nothing changes.
     */
    public void fitPoints(List<LocalLatLng> points, float zoomOffset, float maxZoom) {
        if (points == null || points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LocalLatLng point : points) {
            builder.include(toLatLng(point));
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        setZoom(Math.min(getZoom() + zoomOffset, maxZoom));
    }

    /** Collects a point for refreshCamera. */
    public void includePoint(LocalLatLng point) {
        if (includedPoints == null) {
            includedPoints = new LatLngBounds.Builder();
        }
        includedPoints.include(toLatLng(point));
    }

    /** Shows the points includePoint collected; none collected: the camera stays. */
    public void refreshCamera() {
        if (includedPoints != null) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(includedPoints.build()));
        }
    }

    /** Keeps the centre clear of a panel covering the bottom of the map. */
    public void setBottomPadding(int pixels) {
        baiduMap.setViewPadding(0, 0, 0, pixels);
    }

    /**
     * Brings the markers into view: the map centres on them and the zoom stays. Without markers
     * the camera stays.
     */
    public void refresh() {
        if (!markers.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(builder.build().getCenter()));
        }
        mapView.invalidate();
    }

    public void refreshMap() {
        refresh();
    }

    public int getMapMode() {
        return mapMode;
    }

    /** MAP_MODE_NORMAL or MAP_MODE_3D; other values are ignored. */
    public void setMapMode(int mode) {
        if (mode != MAP_MODE_NORMAL && mode != MAP_MODE_3D) {
            return;
        }
        mapMode = mode;
        MapStatus status = new MapStatus.Builder(baiduMap.getMapStatus())
                .overlook(mode == MAP_MODE_3D ? OVERLOOK_3D : 0f).build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }

    /** The same view draws every map type (see the class comment). */
    public void switchMapType(int mapType) {
        this.mapType = mapType;
        refresh();
    }

    // Overlays

    /**
     * anchorU/anchorV: the point of the icon that sits on the position (0.5, 1 is the middle of the
     * bottom edge). animate drops the marker onto the map. Markers with a higher zIndex are drawn
     * above.
     */
    public Object addMarker(LocalLatLng point, Bitmap icon, float anchorU, float anchorV, boolean animate, long zIndex) {
        MarkerOptions options = new MarkerOptions()
                .position(toLatLng(point))
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(anchorU, anchorV)
                .zIndex((int) zIndex);
        if (animate) {
            options.animateType(MarkerOptions.MarkerAnimateType.drop);
        }
        Marker marker = (Marker) baiduMap.addOverlay(options);
        markers.add(marker);
        return marker;
    }

    public Object addMarker(LocalLatLng point, Bitmap icon, float anchorU, float anchorV) {
        return addMarker(point, icon, anchorU, anchorV, false, 0);
    }

    /** radius in metres; the circle has no outline until setStroke gives it one. */
    public Object addCircle(LocalLatLng center, double radius, int fillColor) {
        return baiduMap.addOverlay(new CircleOptions()
                .center(toLatLng(center))
                .radius((int) Math.round(radius))
                .fillColor(fillColor));
    }

    public void setStroke(int color, int width, Object circle) {
        ((Circle) circle).setStroke(new Stroke(width, color));
    }

    public void setCircleStroke(int color, int width, Object circle) {
        setStroke(color, width, circle);
    }

    public void setCircleStyle(int color, int width, Object circle) {
        setStroke(color, width, circle);
    }

    public void setCircleCenter(LocalLatLng center, Object circle) {
        ((Circle) circle).setCenter(toLatLng(center));
    }

    public void setCircleRadius(double radius, Object circle) {
        ((Circle) circle).setRadius((int) Math.round(radius));
    }

    public void setMarkerPosition(LocalLatLng point, Object marker) {
        ((Marker) marker).setPosition(toLatLng(point));
    }

    public void setMarkerIcon(Bitmap icon, Object marker) {
        ((Marker) marker).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    /** The marker stays as it is: clicking it tells no listener. */
    public void setMarkerFixed(Object marker) {
        fixedMarkers.add(marker);
    }

    /** Draws the marker above all others. */
    public void selectMarker(Object marker) {
        ((Marker) marker).setToTop();
    }

    /** Draws the markers in list order, the last one on top; returns the list. */
    public List reorderMarkers(List markers) {
        for (int i = 0; i < markers.size(); i++) {
            ((Marker) markers.get(i)).setZIndex(i);
        }
        return markers;
    }

    /**
     * Shows view above the marker, yOffset pixels up (negative) or down. durationMs 0 keeps it until
     * it is hidden; otherwise it hides itself after that time. A new window replaces the shown one.
     */
    public void showInfoWindow(Object marker, View view, int yOffset, long durationMs) {
        handler.removeCallbacks(hideInfoWindowTask);
        infoWindowMarker = marker;
        baiduMap.showInfoWindow(new InfoWindow(view, ((Marker) marker).getPosition(), yOffset));
        if (durationMs > 0) {
            handler.postDelayed(hideInfoWindowTask, durationMs);
        }
    }

    /** Hides the info window if it belongs to this marker. */
    public void hideInfoWindow(Object marker) {
        if (marker == infoWindowMarker) {
            clearInfoWindow();
        }
    }

    public void clearInfoWindow() {
        handler.removeCallbacks(hideInfoWindowTask);
        infoWindowMarker = null;
        baiduMap.hideInfoWindow();
    }

    /** Removes every marker and circle, and the info window. */
    public void clearOverlays() {
        handler.removeCallbacks(hideInfoWindowTask);
        infoWindowMarker = null;
        markers.clear();
        fixedMarkers.clear();
        baiduMap.clear();
    }

    /** clearOverlays, and forgets the points includePoint collected. */
    public void clearMap() {
        clearOverlays();
        includedPoints = null;
    }

    // Geography and location

    /** In metres. */
    public double getDistance(LocalLatLng from, LocalLatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLat(), from.getLng(), to.getLat(), to.getLng(), result);
        return result[0];
    }

    /** Looks up the address of point; callback is told on the main thread. */
    public void reverseGeoCode(final GeoCodeCallback callback, final LocalLatLng point) {
        final GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoders.add(geoCoder);
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                geoCoders.remove(geoCoder);
                geoCoder.destroy();
                if (result == null || result.error == SearchResult.ERRORNO.NETWORK_ERROR) {
                    callback.onGeoCodeResult(GEOCODE_NETWORK_ERROR, "network error", point, null);
                } else if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                    callback.onGeoCodeResult(GEOCODE_NOT_FOUND, result.error.name(), point, null);
                } else if (result.error != SearchResult.ERRORNO.NO_ERROR || TextUtils.isEmpty(result.getAddress())) {
                    callback.onGeoCodeResult(GEOCODE_FAILED, result.error.name(), point, null);
                } else {
                    callback.onGeoCodeResult(GEOCODE_OK, "", point, toGeoCodeResultInfo(result));
                }
            }
        });
        if (!geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(toLatLng(point)))) {
            geoCoders.remove(geoCoder);
            geoCoder.destroy();
            callback.onGeoCodeResult(GEOCODE_FAILED, "not started", point, null);
        }
    }

    /** Floor 1 is "F1", floor -1 "B1"; floor 0 or no building: null. */
    public String getIndoorFloorName(String buildingId, int floor) {
        if (TextUtils.isEmpty(buildingId) || floor == 0) {
            return null;
        }
        return floor > 0 ? "F" + floor : "B" + (-floor);
    }

    public void showIndoorFloor(String buildingId, int floor) {
        String floorName = getIndoorFloorName(buildingId, floor);
        if (floorName != null) {
            baiduMap.setIndoorEnable(true);
            baiduMap.switchBaseIndoorMapFloor(floorName, buildingId);
        }
    }

    /**
     * Tracks the phone's position; each fix is looked up (reverseGeoCode) and told with its address
     * and city ("" when not known). Returns the token stopLocation takes, or null without the
     * location permission.
     */
    public Object startLocation(final MapLocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        LocationListener token = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                reverseGeoCode(new GeoCodeCallback() {
                    @Override
                    public void onGeoCodeResult(int code, String msg, LocalLatLng point, GeoCodeResultInfo info) {
                        String address = info != null ? info.getSimpleAddress() : "";
                        String city = info != null && info.getAddressComponentInfo() != null
                                ? info.getAddressComponentInfo().getCity() : "";
                        listener.onLocationChanged(location.getLatitude(), location.getLongitude(),
                                location.getAccuracy(), address, city);
                    }
                }, new LocalLatLng(location.getLatitude(), location.getLongitude(), 11));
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
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, token);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return token;
    }

    public void stopLocation(Object token) {
        if (token instanceof LocationListener) {
            LocationManager locationManager = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates((LocationListener) token);
        }
    }

    // Listeners

    /** Told of every tap on the map. */
    public void setMapClickListener(MapClickListener listener) {
        mapClickListener = listener;
    }

    /** Told of every tap on the map, with the point tapped. */
    public void setOnMapClickListener(MapClickListener2 listener) {
        mapClickListener2 = listener;
    }

    public void setMarkerClickListener(MapMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerClickListener(MapMarkerClickListener listener) {
        setMarkerClickListener(listener);
    }

    /** Told once, when the map has loaded (see isMapReady). */
    public void setOnMapIdleListener(MapIdleListener listener) {
        idleListener = listener;
    }

    private static LatLng toLatLng(LocalLatLng point) {
        return new LatLng(point.getLat(), point.getLng());
    }

    private static GeoCodeResultInfo toGeoCodeResultInfo(ReverseGeoCodeResult result) {
        GeoCodeResultInfo info = new GeoCodeResultInfo();
        info.setSimpleAddress(result.getAddress());
        info.setFormatAddress(result.getAddress());
        ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();
        if (detail != null) {
            AddressComponentInfo component = new AddressComponentInfo();
            component.setCountry(detail.countryName);
            component.setProvince(detail.province);
            component.setCity(detail.city);
            component.setDistrict(detail.district);
            component.setTownship(detail.town);
            info.setAddressComponentInfo(component);
        }
        List<MapPoiInfo> pois = new ArrayList<>();
        if (result.getPoiList() != null) {
            for (PoiInfo poi : result.getPoiList()) {
                MapPoiInfo poiInfo = new MapPoiInfo();
                poiInfo.setName(poi.name);
                poiInfo.setAddress(poi.address);
                if (poi.location != null) {
                    poiInfo.setLat(poi.location.latitude);
                    poiInfo.setLng(poi.location.longitude);
                }
                pois.add(poiInfo);
            }
        }
        info.setPoiInfoList(pois);
        return info;
    }
}
