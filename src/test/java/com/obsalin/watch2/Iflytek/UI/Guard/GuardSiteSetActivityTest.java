/*
 * Walks the first setting of the school site. GuardActivity, with no sites saved, opens
 * GuardSiteSetActivity, where a search fills the result list. The first result opens
 * ModifyGuardSiteActivity with the picked point, and saving there returns to GuardActivity.
 * GeoCoder is reset before and after the test, and simulatePlace supplies the name that the lookup
 * returns for the picked coordinates. The outcome is checked by reading the guard back from the
 * server.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardSiteInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The school is set for the first time from the guard screen: a place searched and picked, its
 * radius set on the map, saved, and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardSiteSetActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Clears any place that an earlier test registered on GeoCoder; tearDown clears it again.
        GeoCoder.reset();
    }

    @After
    public void tearDown() {
        GeoCoder.reset();
        server.stop();
    }

    @Test
    public void schoolIsSearchedPickedAndSaved() throws Exception {
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        // 2131231726 is the raw id named SCHOOL_ADDRESS in GuardSettingActivityTest; waiting for
        // Not set makes sure the screen has loaded before the click.
        AppHarness.idleUntil(() -> "Not set".equals(GuardTests.text(guard.getWindow().getDecorView(), 2131231726)));
        guard.findViewById(2131231726).performClick();
        Intent started = shadowOf(guard).getNextStartedActivity();
        assertEquals(GuardSiteSetActivity.class.getName(), started.getComponent().getClassName());

        GuardSiteSetActivity search = Robolectric.buildActivity(GuardSiteSetActivity.class, started).setup().get();
        EditText input = search.findViewById(R.id.site_input_bar);
        input.requestFocus();
        input.setText("Huangpu Primary");
        // The search is sent as the IME search action on the focused field after its text is set.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.setting_site_address_list);
        // Results arrive asynchronously, and the adapter's count turning positive is the signal to
        // go on.
        AppHarness.idleUntil(() -> results.getAdapter().getItemCount() > 0);
        // RecyclerView makes no child views until it is measured and laid out, so without this
        // getChildAt(0) would return null.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        results.layout(0, 0, 480, 2000);
        View first = results.getChildAt(0);
        assertEquals("Huangpu Primary", GuardTests.text(first, R.id.item_site_set_address_name_text));

        first.performClick();
        Intent modify = shadowOf(search).getNextStartedActivity();
        assertEquals(ModifyGuardSiteActivity.class.getName(), modify.getComponent().getClassName());
        // The picked point arrives as a serializable MapPoiInfo extra, and its coordinates are the
        // ones the simulated place is registered under.
        MapPoiInfo picked = (MapPoiInfo) modify.getSerializableExtra("INTENT_KEY_SITE_INFO");
        // the map service names the picked point
        GeoCoder.simulatePlace(new LatLng(picked.getLat(), picked.getLng()), "Huangpu Primary School");

        ModifyGuardSiteActivity activity = Robolectric.buildActivity(ModifyGuardSiteActivity.class, modify).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the simulated name reaches the address text, then idles the main looper so
        // anything posted meanwhile runs before the radius changes.
        AppHarness.idleUntil(() -> "Huangpu Primary School".equals(
                GuardTests.text(activity.getWindow().getDecorView(), R.id.activity_modify_guard_time_location_address_text)));
        ShadowLooper.idleMainLooper();
        SeekBar radius = activity.findViewById(R.id.home_safe_point_modify_radius);
        // Progress 50 shows as 150 m, and that same 150 is what the saved site's range must read
        // back as.
        radius.setProgress(50);
        assertEquals("150 m", GuardTests.text(activity.getWindow().getDecorView(), R.id.home_safe_point_modify_radius_text));

        // The right title-bar text saves, and the save has finished once it starts GuardActivity.
        activity.findViewById(R.id.activity_base_right_text).performClick();
        AppHarness.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(GuardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        GuardSiteInfo school = GuardTests.readBack().getSchoolSiteInfo();
        assertEquals("Huangpu Primary School", school.getAddress());
        assertEquals(150, school.getRang());
        // The latitude is kept as a string, so it is parsed and compared within 1e-9; the home
        // site stays null because only the school was set.
        assertEquals(picked.getLat(), Double.parseDouble(school.getLat()), 1e-9);
        assertTrue(GuardTests.readBack().getHomeSiteInfo() == null);
    }
}
