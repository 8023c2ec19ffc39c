/*
 * Checks that OffLineMapActivity shows its empty view when AMap offers no cities. It also checks
 * that a city placed in its list gets a row whose size, status text and action button follow the
 * download. The city goes into the activity's private cities field by reflection, and then the
 * adapter is told to refresh. Download progress is fed in through onDownload in the same form
 * AMap's manager reports it.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OffLineMapActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Sets the front-stage flag that the app keeps in preferences, before the activity is
        // built.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCityIsListedAndItsDownloadFollowsAMapsReports() throws Exception {
        OffLineMapActivity activity = Robolectric.buildActivity(OffLineMapActivity.class).setup().get();
        // AMap's city list comes from its servers, which cannot be reached here: none is offered
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_offline_map_empty).getVisibility());

        // the city AMap's list would hold, not yet downloaded (state 6)
        OfflineMapCity city = new OfflineMapCity();
        city.setCity("Shanghai");
        city.setSize(3000000);
        city.setState(6);
        Field cities = OffLineMapActivity.class.getDeclaredField("cities");
        cities.setAccessible(true);
        ((List<OfflineMapCity>) cities.get(activity)).add(city);
        list.getAdapter().notifyDataSetChanged();
        AppHarness.idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Shanghai", ((TextView) row.findViewById(R.id.tv_offline_map_name)).getText().toString());
        // 3000000 bytes divided by 1024 twice is about 2.861, which the row shows to two decimals
        // with an M suffix.
        assertEquals("2.86 M", ((TextView) row.findViewById(R.id.tv_offline_map_size)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bt_action).getVisibility());

        // the row's button starts the download through AMap's manager: the row waits for AMap
        row.findViewById(R.id.bt_action).performClick();
        ShadowLooper.idleMainLooper();
        // After the tap the status shows the waiting text and the button is hidden, before AMap
        // reports any progress.
        assertEquals("等待中", ((TextView) row.findViewById(R.id.tv_offline_map_status)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.bt_action).getVisibility());

        // AMap reports the download going, then done
        activity.onDownload(0, 40, "Shanghai");
        ShadowLooper.idleMainLooper();
        // The row is looked up again after each report instead of reusing the earlier row view.
        TextView status = list.getChildAt(0).findViewById(R.id.tv_offline_map_status);
        assertEquals("下载中40%", status.getText().toString());
        // A report with state 4 and 100 percent turns the status into the done text.
        activity.onDownload(4, 100, "Shanghai");
        ShadowLooper.idleMainLooper();
        assertEquals("下载完成", ((TextView) list.getChildAt(0).findViewById(R.id.tv_offline_map_status)).getText().toString());
    }
}
