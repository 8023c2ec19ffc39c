/*
 * Tests TrackActivity against the app's server in two ways. The first test picks a day with points
 * from the date dialog and steps between those points with the arrows. The second switches
 * footprint upload on from the empty screen. setUp logs in, loads the product config for W1 and
 * waits until footprint is reported as supported. Simulated geocoder places give points their
 * addresses, and tearDown clears them along with stopping the server.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.DateChooseDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // the home screen has loaded the watch's product switches before the track opens
        AppManager.getInstance().getWatchSkinModel().requestProductConfig(RuntimeEnvironment.getApplication(), "W1");
        // The wait ends only when the model reports footprint support, so each test builds the
        // activity after the config has arrived.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isFootprintSupported());
    }

    @After
    public void tearDown() {
        GeoCoder.reset();
        server.stop();
    }

    /**
     * Reads a TextView's current text by id, so the polling lambdas below can wait for loads that
     * finish later.
     */
    private static String text(TrackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aDayWithPointsIsChosenAndItsPointsSteppedThrough() throws Exception {
        // These are the addresses for the two points the assertions below step between.
        GeoCoder.simulatePlace(new LatLng(31.224361, 121.469170), "Nanjing Road 1");
        GeoCoder.simulatePlace(new LatLng(31.230416, 121.473701), "People's Square");
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        // today has no points: the code's message
        String noRecord = activity.getString(R.string.track_tip_no_record);
        // Polls until the no-record message appears, because today's points load after setup
        // returns.
        AppHarness.idleUntil(() -> noRecord.equals(text(activity, R.id.detail_text)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The dialog tags each day cell with its date in this yyyy-MM-dd form, and findViewWithTag
        // relies on that.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime());
        activity.findViewById(R.id.date_layout).performClick();
        AppHarness.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.TAG) != null);
        DateChooseDialog dialog = (DateChooseDialog) activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.TAG);
        // Waits until the dialog has a view and has marked yesterday, because the marked dates
        // arrive after the dialog opens.
        AppHarness.idleUntil(() -> dialog.getView() != null && dialog.getMarkedDates().contains(day));
        if (dialog.getView().findViewWithTag(day) == null) {
            // today is the 1st: yesterday is in the month before
            ((android.view.ViewGroup) ((android.view.ViewGroup) dialog.getView()).getChildAt(0)).getChildAt(0).performClick();
        }
        View dayCell = dialog.getView().findViewWithTag(day);
        assertNotNull(dayCell);
        // The marked day's cell is shown activated before it is tapped.
        assertTrue(dayCell.isActivated());
        dayCell.performClick();

        MapView map = (MapView) ((FrameLayout) activity.findViewById(R.id.frame_map_view)).getChildAt(0);
        // Four markers plus the address for the point at 07:40 mean that both the day's track and
        // its first lookup have arrived.
        AppHarness.idleUntil(() -> map.getMarkers().size() == 4
                && "Nanjing Road 1".equals(text(activity, R.id.addr_text)));
        assertEquals(DateUtil.formatDateOrToday(activity, yesterday.getTimeInMillis()), text(activity, R.id.date_text));
        assertEquals("07:40", text(activity, R.id.time_text));

        // The left arrow moves to the point at 08:05, and the right arrow below brings back the
        // point at 07:40.
        activity.findViewById(R.id.arrow_left).performClick();
        AppHarness.idleUntil(() -> "People's Square".equals(text(activity, R.id.addr_text)));
        assertEquals("08:05", text(activity, R.id.time_text));
        // The detail text holds the point's accuracy, formatted with 150 into the
        // track_poi_accuracy string.
        assertTrue(text(activity, R.id.detail_text).contains(activity.getString(R.string.track_poi_accuracy, 150)));
        activity.findViewById(R.id.arrow_right).performClick();
        AppHarness.idleUntil(() -> "07:40".equals(text(activity, R.id.time_text)));
    }

    @Test
    public void footprintUploadOffIsSwitchedOnFromTheTrack() throws Exception {
        TokenRequest off = new TokenRequest();
        // Stores 0 for w2001 before the activity opens, so the screen starts with upload off.
        AppManager.getInstance().getWatchConfigModel().setUploadFootprintUntil(off, "w2001", 0);
        AppHarness.idleUntil(off::isDone);

        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_layout);
        AppHarness.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // With upload off, the date line shows the not-on text instead of a date.
        assertEquals(activity.getString(R.string.track_empty_not_on), text(activity, R.id.date_text));

        activity.findViewById(R.id.btn_open_track).performClick();
        // Confirms the dialog that the button opens, using the helper from the electronic fence
        // test.
        ElectronicFenceActivityTest.clickInDialog(activity.getString(R.string.app_ok));
        AppHarness.idleUntil(() -> empty.getVisibility() == View.GONE);
        // Switching on from here stores -1, which TrackSetActivityTest reads as on for good, and
        // it also brings back the title's right text.
        assertEquals(-1L, AppManager.getInstance().getWatchConfigModel().getWatchConfig().getUploadFootprintUntil());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_right_text).getVisibility());
    }
}
