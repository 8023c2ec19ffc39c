// Stand-in for the Baidu map SDK (not served by any registry): a marker on the map. It keeps its
// point, icon and anchor for a test to read.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorX;
    private final float anchorY;
    private final MarkerOptions.MarkerAnimateType animateType;
    BaiduMap map;

    Marker(LatLng position, BitmapDescriptor icon, float anchorX, float anchorY,
            MarkerOptions.MarkerAnimateType animateType) {
        this.position = position;
        this.icon = icon;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.animateType = animateType;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public MarkerOptions.MarkerAnimateType getAnimateType() {
        return animateType;
    }

    /** Draws this marker above every other overlay. */
    public void setToTop() {
        if (map != null) {
            zIndex = map.topZIndex() + 1;
        }
    }
}
