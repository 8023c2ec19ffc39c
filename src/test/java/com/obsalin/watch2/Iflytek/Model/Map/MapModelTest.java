/*
 * Checks that the map model's type starts at 0, and that setting the same type twice fires
 * mapTypeChanged only once. It then checks that the type survives a fresh app start through
 * AppHarness. The subscriber copies each announced value into a list, so the count and the value
 * can be asserted after unsubscribing.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import static org.junit.Assert.assertEquals;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;
import rx.functions.Action1;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapModelTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapTypeIsKeptAcrossStartsAndAnnouncedOnlyWhenItChanges() throws Exception {
        final List<Integer> announced = new ArrayList<>();
        // Subscribing before the setter calls is required, because only values emitted while
        // subscribed reach the announced list.
        Subscription subscription = AppManager.getInstance().getMapModel().mapTypeChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer mapType) {
                announced.add(mapType);
            }
        });
        assertEquals(0, AppManager.getInstance().getMapModel().getMapType());

        AppManager.getInstance().getMapModel().setMapType(1);
        // The repeated 1 is the case under test: after it the list must still hold one entry, not
        // two.
        AppManager.getInstance().getMapModel().setMapType(1);
        subscription.unsubscribe();
        assertEquals(1, announced.size());
        assertEquals(1, (int) announced.get(0));

        // A fresh process reads the stored type.
        server.stop();
        server = AppHarness.startApp();
        // The expected 1 was stored before the restart, so it must have been read back from
        // storage rather than from the default.
        assertEquals(1, AppManager.getInstance().getMapModel().getMapType());
    }
}
