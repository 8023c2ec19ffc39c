package com.obsalin.watch2.Iflytek.Helper.Map;

import java.util.HashMap;
import java.util.Map;

/**
 * 坐标转换: a point from the GCJ-02 system (the phone's fix and the place searches) into BD-09, the
 * map's own system (type 11 of LocalLatLng).
 */
public class CoordinateConverter {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * Keys "lat" and "lon" of the converted point.
     */
    public static Map<String, Double> convert(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        Map<String, Double> point = new HashMap<>();
        point.put("lat", z * Math.sin(theta) + 0.006);
        point.put("lon", z * Math.cos(theta) + 0.0065);
        return point;
    }
}
