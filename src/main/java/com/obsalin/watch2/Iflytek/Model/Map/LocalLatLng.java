package com.obsalin.watch2.Iflytek.Model.Map;

/**
 * 坐标: a point in decimal degrees, with the coordinate system it is given in (the screens pass
 * 11 for the map's own system; 10 marks a point the map has to convert first).
 */
public class LocalLatLng {
    private final double lat;
    private final double lng;
    private final int coordType;

    public LocalLatLng(double lat, double lng, int coordType) {
        this.lat = lat;
        this.lng = lng;
        this.coordType = coordType;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getCoordType() {
        return coordType;
    }
}
