/*
 * Tests TrackSetActivity, which turns footprint upload on until a deadline or turns it off,
 * storing the choice in the watch config on the server. storedUntil reads the stored value back
 * after each step, so the assertions check what the server kept as well as what the screen shows.
 * The second test switches to watch w2002. It expects the switch to stay off and a CommonDialog to
 * appear.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.R;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackSetActivityTest {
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

    /** The footprint setting as the server keeps it, read the way TrackActivity reads it. */
    private static long storedUntil() throws InterruptedException {
        // Fetches only upload_footprint_until and waits for the request to finish. The response
        // body carries the value as a long field, which fastjson parses.
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("upload_footprint_until"));
        AppHarness.idleUntil(read::isDone);
        return JSON.parseObject(read.responseBody).getLongValue("upload_footprint_until");
    }

    @Test
    public void uploadIsSwitchedOnForAWeekThenOff() throws Exception {
        // TrackActivity, which opens this screen, has read the setting: on for good
        assertEquals(-1L, storedUntil());
        TrackSetActivity activity = Robolectric.buildActivity(TrackSetActivity.class).setup().get();
        View switchIcon = activity.findViewById(R.id.iv_trackset);
        TextView mode = activity.findViewById(R.id.tv_tracktemp_mode);
        // The switch icon uses its selected state to show that upload is on.
        assertTrue(switchIcon.isSelected());
        assertEquals(activity.getString(R.string.open_long_time), mode.getText().toString());

        activity.findViewById(R.id.ll_track_mode).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View week = ElectronicFenceActivityTest.findText(sheet.getWindow().getDecorView(), activity.getString(R.string.open_week));
        assertNotNull(week);
        // the sheet's row takes the tap
        ((View) week.getParent()).performClick();

        Calendar end = Calendar.getInstance();
        // Today plus six days makes the week, so the deadline is the end of the sixth day after
        // today.
        end.add(Calendar.DAY_OF_YEAR, 6);
        String expected = activity.getString(R.string.open_time, DateUtil.formatFullDateTime(activity, DateUtil.endOfDay(end.getTimeInMillis())));
        AppHarness.idleUntil(() -> expected.equals(mode.getText().toString()));
        long until = storedUntil();
        // Both sides are divided by 1000 so that only whole seconds are compared and milliseconds
        // are ignored.
        assertEquals(DateUtil.endOfDay(end.getTimeInMillis()) / 1000, until / 1000);

        switchIcon.performClick();
        // Tapping the switch while it is on turns upload off. The icon is unselected only after
        // the server has answered, hence the polling.
        AppHarness.idleUntil(() -> !switchIcon.isSelected());
        // 0 is the stored value for off, compared with -1 for on without an end.
        assertEquals(0L, storedUntil());
        // the old deadline is no longer shown once upload is off
        assertEquals("", mode.getText().toString());
    }

    @Test
    public void anOfflineWatchCannotSwitchUploadOn() throws Exception {
        // Watch w2002 starts here with upload off, and switching it on is refused with a
        // CommonDialog.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        TrackSetActivity activity = Robolectric.buildActivity(TrackSetActivity.class).setup().get();
        View switchIcon = activity.findViewById(R.id.iv_trackset);
        assertFalse(switchIcon.isSelected());

        switchIcon.performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog);
        // The icon stays unselected after the dialog appears, so nothing was switched on.
        assertFalse(switchIcon.isSelected());
    }
}
