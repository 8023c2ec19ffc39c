// Stand-in for the Baidu map SDK (not served by any registry): the map a MapView shows. It draws no
// tiles; it keeps the overlays, the info window, the map status (centre, zoom, tilt), the padding
// and the indoor floor it is given, and MapView hands them to tests.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** The zoom range of the real map: 4 (country) to 21 (street). */
    static final float MIN_ZOOM = 4f;
    static final float MAX_ZOOM = 21f;

    final List<Overlay> overlays = new ArrayList<>();
    /** The real map opens on Beijing at zoom 12, flat. */
    MapStatus status = new MapStatus(new LatLng(39.915071, 116.403907), 12f, 0f);
    InfoWindow infoWindow;
    int paddingBottom;
    String indoorFloor;
    String indoorBuildingId;
    private boolean indoorEnabled;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        if (overlay instanceof Marker) {
            ((Marker) overlay).map = this;
        }
        overlays.add(overlay);
        return overlay;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.applyTo(status);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        float overlook = Math.max(-45f, Math.min(0f, next.overlook));
        status = new MapStatus(next.target, zoom, overlook);
    }

    /** Nothing moves on screen, so the animation ends at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        paddingBottom = bottom;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Told once, when the map has loaded; a map that has already loaded does not tell again. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setIndoorEnable(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void switchBaseIndoorMapFloor(String floor, String buildingId) {
        if (indoorEnabled) {
            indoorFloor = floor;
            indoorBuildingId = buildingId;
        }
    }

    /** MapView calls it once it is on screen. */
    void onLoaded() {
        if (!loaded) {
            loaded = true;
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        }
    }

    int topZIndex() {
        int top = Integer.MIN_VALUE;
        for (Overlay overlay : overlays) {
            top = Math.max(top, overlay.zIndex);
        }
        return overlays.isEmpty() ? 0 : top;
    }
}
