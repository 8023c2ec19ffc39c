/*
 * Drives the address-region picker from province down to street and checks what it returns. The
 * test opens the picker with the filter flag set and waits for each level's list to arrive from
 * the server. It taps one name per level and, after the fourth tap, expects the activity to finish
 * with all four names as result extras. names lays the list out at a fixed size on every call,
 * because a RecyclerView has no children until it is measured and laid out. tap only reads
 * children that already exist, so it depends on the layout done by the preceding wait.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InputAddressRegionActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drillsDownFromProvinceToStreet() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputAddressRegionActivity.class);
        // With this flag set, the province list leaves out Hong Kong, which the assertFalse below
        // checks.
        intent.putExtra("INTENT_KEY_IS_FILTER_HMT", true);
        InputAddressRegionActivity activity = Robolectric.buildActivity(InputAddressRegionActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.base_list);

        // Each level loads asynchronously, so the test idles until the expected name appears
        // instead of asserting at once.
        AppHarness.idleUntil(() -> names(list).contains("Shanghai"));
        assertFalse(names(list).contains("Hong Kong"));
        // tap reads the children laid out by the last names call inside idleUntil, so it must
        // always follow such a wait.
        tap(list, "Shanghai");
        AppHarness.idleUntil(() -> names(list).contains("Shanghai City"));
        tap(list, "Shanghai City");
        AppHarness.idleUntil(() -> names(list).contains("Huangpu"));
        tap(list, "Huangpu");
        AppHarness.idleUntil(() -> names(list).contains("The Bund"));
        tap(list, "The Bund");

        // The street level is the last one: tapping it finishes the activity instead of loading
        // another list.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Shanghai", result.getStringExtra("INTENT_KEY_ADDRESS_PROVINCE"));
        assertEquals("Shanghai City", result.getStringExtra("INTENT_KEY_ADDRESS_CITY"));
        assertEquals("Huangpu", result.getStringExtra("INTENT_KEY_ADDRESS_COUNTY"));
        assertEquals("The Bund", result.getStringExtra("INTENT_KEY_ADDRESS_STREET"));
    }

    /**
     * Lays the list out at 1080 by 1920 and returns the name of each attached child, top to
     * bottom. Only rows that fit on that screen are attached, so a name further down the list is
     * not found.
     */
    private static List<String> names(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.address_region_name)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the first attached child whose name matches, without laying the list out itself. If
     * no child matches, it fails with a message listing the names currently on screen, for example
     * "no Huangpu in [...]".
     */
    private static void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.address_region_name)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + names(list));
    }
}
