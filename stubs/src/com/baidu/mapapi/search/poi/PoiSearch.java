// Stand-in for the Baidu map SDK (not served by any registry): place search, which the real SDK
// asks Baidu's web service for. The stand-in knows no places: it answers each query from the query
// itself. A nearby search finds three places named after the keyword ("School", "School 2",
// "School 3") inside the given radius around the given point, nearest first; a city search finds
// three places named after the keyword in the given city, at points that follow from the keyword
// and the city (the same query always finds the same places). An empty keyword, or a nearby search
// without a point, finds nothing (RESULT_NOT_FOUND). Answers arrive later on the main looper, as a
// network answer would.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private static final int PLACES = 3;
    /** Metres in one degree of latitude. */
    private static final double METRES_PER_DEGREE = 111320.0;

    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** False when there is nothing to search. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || destroyed) {
            return false;
        }
        List<PoiInfo> pois = null;
        if (option.location != null && option.keyword != null && !option.keyword.trim().isEmpty()) {
            pois = new ArrayList<>();
            int count = Math.min(PLACES, Math.max(option.pageCapacity, 0));
            for (int i = 0; i < count; i++) {
                // nearest first: a quarter, a half and three quarters of the radius, to the north-east
                double metres = option.radius * (i + 1) / (double) (PLACES + 1);
                double dLat = metres / Math.sqrt(2) / METRES_PER_DEGREE;
                double dLng = dLat / Math.cos(Math.toRadians(option.location.latitude));
                PoiInfo poi = new PoiInfo();
                poi.name = placeName(option.keyword.trim(), i);
                poi.address = Math.round(metres) + " m from " + format(option.location);
                poi.location = new LatLng(option.location.latitude + dLat, option.location.longitude + dLng);
                pois.add(poi);
            }
        }
        answer(pois);
        return true;
    }

    /** False when there is nothing to search. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || destroyed) {
            return false;
        }
        List<PoiInfo> pois = null;
        if (option.keyword != null && !option.keyword.trim().isEmpty()) {
            String keyword = option.keyword.trim();
            String city = option.city == null ? "" : option.city.trim();
            // a point inside China's mainland that follows from the query text
            int hash = (keyword + "|" + city).hashCode();
            double lat = 22.0 + Math.floorMod(hash, 18000) / 1000.0;
            double lng = 100.0 + Math.floorMod(hash / 18000, 22000) / 1000.0;
            pois = new ArrayList<>();
            int count = Math.min(PLACES, Math.max(option.pageCapacity, 0));
            for (int i = 0; i < count; i++) {
                PoiInfo poi = new PoiInfo();
                poi.name = placeName(keyword, i);
                poi.address = city.isEmpty() ? keyword + " Road " + (i + 1) : city + ", " + keyword + " Road " + (i + 1);
                poi.location = new LatLng(lat + i * 0.01, lng + i * 0.01);
                pois.add(poi);
            }
        }
        answer(pois);
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static String placeName(String keyword, int index) {
        return index == 0 ? keyword : keyword + " " + (index + 1);
    }

    private static String format(LatLng point) {
        return String.format(java.util.Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
    }

    private void answer(List<PoiInfo> pois) {
        final PoiResult result = new PoiResult(pois);
        if (pois == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }
}
