// Stand-in for the Baidu map SDK (not served by any registry): reverse geocoding, which the real SDK
// asks Baidu's web service for. The stand-in knows no geography of its own: it names only the
// points a test (or a host) has named with simulatePlace, and answers RESULT_NOT_FOUND for any
// other point, as the service does for a point it cannot name. Answers arrive later on the main
// looper, as a network answer would.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

    /** Two points closer than this (in degrees, about 1 cm) are the same place. */
    private static final double SAME_PLACE = 1e-7;

    private static final List<ReverseGeoCodeResult> places = new ArrayList<>();

    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** False when there is no point to look up. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null || destroyed) {
            return false;
        }
        final ReverseGeoCodeResult answer = lookUp(option.location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(answer);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static synchronized ReverseGeoCodeResult lookUp(LatLng point) {
        for (ReverseGeoCodeResult place : places) {
            if (Math.abs(place.getLocation().latitude - point.latitude) < SAME_PLACE
                    && Math.abs(place.getLocation().longitude - point.longitude) < SAME_PLACE) {
                return place;
            }
        }
        ReverseGeoCodeResult notFound = new ReverseGeoCodeResult(point, null, null);
        notFound.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        return notFound;
    }

    // Hooks for tests and hosts: they play the geocoding service.

    /** From now on the point has this address (its parts are not known). */
    public static synchronized void simulatePlace(LatLng point, String address) {
        places.add(0, new ReverseGeoCodeResult(point, address, null));
    }

    /** Forgets every named point, as a fresh process would. */
    public static synchronized void reset() {
        places.clear();
    }
}
