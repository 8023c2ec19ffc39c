/*
 * Drives MapController directly on a Robolectric activity. It checks that markers, circles,
 * strokes and camera moves reach the MapView the controller creates, that reverse geocoding
 * answers through the callback, and that clearing overlays empties the map. onCreate has to run
 * before any overlay call, because it is what puts the MapView into the container. Reverse-geocode
 * answers arrive only once the main looper is idled.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    @After
    public void tearDown() {
        // GeoCoder holds simulated places at class level, so they are cleared after each test to
        // keep them out of the next one.
        GeoCoder.reset();
    }

    @Test
    public void markersCirclesAndAddressesReachTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        MapController controller = new MapController(0, activity);
        controller.onCreate(null, container);
        // The controller's onCreate put the MapView in as the container's first child, and the
        // assertions read the map's state from it.
        MapView map = (MapView) container.getChildAt(0);

        LocalLatLng named = new LocalLatLng(31.2, 121.4, 11);
        LocalLatLng unnamed = new LocalLatLng(30.0, 120.0, 11);
        Object marker = controller.addMarker(named, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.5f, 0.79f, false, 0);
        Object circle = controller.addCircle(named, 35, 0x332196F3);
        controller.setStroke(0xFF2196F3, 1, circle);
        controller.moveTo(named);
        // The marker was created at longitude 121.4, so the 120.0 checked below shows that it
        // moved.
        controller.setMarkerPosition(unnamed, marker);
        assertEquals(120.0, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(35, map.getCircles().get(0).getRadius());
        assertEquals(1, map.getCircles().get(0).getStroke().strokeWidth);
        assertEquals(31.2, map.getCenter().latitude, 1e-9);

        // Only the named point gets an address, so the lookup for the unnamed one at 30.0, 120.0
        // has to fail.
        GeoCoder.simulatePlace(new LatLng(31.2, 121.4), "Test Road 1");
        final List<Object[]> answers = new ArrayList<>();
        MapController.GeoCodeCallback callback = new MapController.GeoCodeCallback() {
            @Override
            public void onGeoCodeResult(int code, String msg, LocalLatLng point, GeoCodeResultInfo info) {
                answers.add(new Object[]{code, point, info});
            }
        };
        controller.reverseGeoCode(callback, named);
        controller.reverseGeoCode(callback, unnamed);
        // Both lookups post their answers to the main looper, and idling it delivers them. Indexes
        // 0 and 1 below rely on them coming back in call order.
        ShadowLooper.idleMainLooper();

        assertEquals(MapController.GEOCODE_OK, answers.get(0)[0]);
        assertEquals(named, answers.get(0)[1]);
        assertEquals("Test Road 1", ((GeoCodeResultInfo) answers.get(0)[2]).getSimpleAddress());
        assertEquals(MapController.GEOCODE_NOT_FOUND, answers.get(1)[0]);
        assertNull(answers.get(1)[2]);

        controller.clearOverlays();
        assertEquals(0, map.getMarkers().size());
    }
}
