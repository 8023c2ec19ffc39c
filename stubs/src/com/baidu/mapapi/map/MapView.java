// Stand-in for the Baidu map SDK (not served by any registry): the map view. A plain view that draws
// no tiles: its map (getMap()) keeps the markers, circles, info window, centre and zoom it is given,
// and the getters below hand them to tests. The map counts as loaded once the view is attached to a
// window.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends View {

    private final BaiduMap map = new BaiduMap();
    private boolean zoomControlsShown = true;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        map.clear();
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                map.onLoaded();
            }
        });
    }

    // What the map shows, for tests.

    /** The markers in drawing order, the top one last. */
    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        return markers;
    }

    public List<Circle> getCircles() {
        List<Circle> circles = new ArrayList<>();
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Circle) {
                circles.add((Circle) overlay);
            }
        }
        return circles;
    }

    public LatLng getCenter() {
        return map.status.target;
    }

    public float getZoom() {
        return map.status.zoom;
    }

    public float getOverlook() {
        return map.status.overlook;
    }

    /** The info window shown, or null. */
    public InfoWindow getInfoWindow() {
        return map.infoWindow;
    }

    public int getBottomPadding() {
        return map.paddingBottom;
    }

    /** The indoor floor shown, or null. */
    public String getIndoorFloor() {
        return map.indoorFloor;
    }

    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    public boolean isResumed() {
        return resumed;
    }
}
