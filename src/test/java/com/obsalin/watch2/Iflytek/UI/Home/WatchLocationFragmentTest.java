package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The location tab: the current watch's position and address from the server, on the map. */
@RunWith(RobolectricTestRunner.class)
public class WatchLocationFragmentTest {
    // w2001 in stubs/server/standin/seed.json
    private static final double LAT = 31.230416;
    private static final double LNG = 121.473701;
    private static final String ADDRESS = "People's Square, Shanghai";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        GeoCoder.reset();
        // The map SDK's geocoding service knows the watch's place by the name the server has for it.
        GeoCoder.simulatePlace(new LatLng(LAT, LNG), ADDRESS);
    }

    @After
    public void tearDown() {
        GeoCoder.reset();
        server.stop();
    }

    @Test
    public void serverAnswersTheCurrentWatchsPosition() throws Exception {
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(request, "w2001", 0, 0);
        AppHarness.idleUntil(request::isDone);

        assertEquals(10000, request.resultCode);
        WatchStatusInfo status = (WatchStatusInfo) request.extras.getObject("watch_currentstate");
        assertEquals(LAT, status.getFormatLat(), 1e-9);
        assertEquals(LNG, status.getFormatLng(), 1e-9);
        assertEquals(20, status.getAccuracy());
        assertEquals(1, status.getLocationType());
        assertEquals(ADDRESS, status.getGeoCodeResultInfo().getSimpleAddress());
    }

    /**
     * The fragment reaches its host through MainActivity (status bar height, header, page
     * buttons), so it is hosted as the app hosts it, on MainActivity's tab 1. MainActivity cannot
     * be built while any of its classes is missing (its constructor throws "Unresolved
     * compilation problems"); until then this test is skipped.
     */
    @Test
    public void refreshShowsTheWatchOnTheMap() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchLocationFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WatchLocationFragment) {
                fragment = (WatchLocationFragment) f;
            }
        }
        assertNotNull("tab 1 is the location tab", fragment);
        View view = fragment.getView();
        TextView address = (TextView) view.findViewById(R.id.tv_personitemperson);

        fragment.refreshLocation(true);
        AppHarness.idleUntil(() -> ADDRESS.equals(address.getText().toString()));

        MapView map = findMapView(view);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(LAT, marker.getPosition().latitude, 1e-9);
        assertEquals(LNG, marker.getPosition().longitude, 1e-9);
        assertEquals(20, map.getCircles().get(0).getRadius());
        assertEquals(activity.getString(R.string.label_currentai),
                ((TextView) map.getInfoWindow().getView().findViewById(R.id.textcache)).getText().toString());
    }

    private static MapView findMapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMapView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
