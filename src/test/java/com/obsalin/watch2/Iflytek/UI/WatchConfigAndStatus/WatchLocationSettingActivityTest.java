/*
 * Changes the watch's location mode and its SMS position-report switch on the location settings
 * screen, then reads both values back from the server. For the offline watch, a mode change is
 * refused with an error dialog. The mode views are exclusive: choosing rough deselects exact. A
 * tip text follows the chosen mode.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WatchLocationSettingActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // reached from the main screen: the app is already in front
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void roughModeAndSmsAnswerAreSetAndReadBack() throws Exception {
        WatchLocationSettingActivity activity = Robolectric.buildActivity(WatchLocationSettingActivity.class).setup().get();
        TextView exact = activity.findViewById(R.id.tv_location_mode_exact);
        TextView rough = activity.findViewById(R.id.tv_location_mode_rough);
        TextView smsReport = activity.findViewById(R.id.tv_sms_report_position_switch);
        TextView tip = activity.findViewById(R.id.tv_location_mode_tip);
        // Exact is the current watch's stored mode, so waiting for it means the config has loaded.
        AppHarness.idleUntil(exact::isSelected);
        assertEquals(activity.getString(R.string.location_mode_exact_tip), tip.getText().toString());

        rough.performClick();
        // Waits until rough is shown selected before the other views and the tip are checked.
        AppHarness.idleUntil(rough::isSelected);
        assertFalse(exact.isSelected());
        assertEquals(activity.getString(R.string.location_mode_rough_tip), tip.getText().toString());
        smsReport.performClick();
        AppHarness.idleUntil(smsReport::isSelected);

        TokenRequest read = new TokenRequest();
        // Both keys are read in one request; the response holds each under its own name.
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("location_mode", "sms_report_position"));
        AppHarness.idleUntil(read::isDone);
        JSONObject config = JSON.parseObject(read.responseBody);
        // The test expects rough mode stored as 2 and the switched-on SMS report as 1.
        assertEquals(2, config.getIntValue("location_mode"));
        assertEquals(1, config.getIntValue("sms_report_position"));
    }

    @Test
    public void offlineWatchShowsErrorAndKeepsMode() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        WatchLocationSettingActivity activity = Robolectric.buildActivity(WatchLocationSettingActivity.class).setup().get();
        TextView exact = activity.findViewById(R.id.tv_location_mode_exact);

        exact.performClick();
        // Uses the error dialog check from SetWifiActivityTest.
        AppHarness.idleUntil(SetWifiActivityTest::errorDialogShowing);
        assertFalse(exact.isSelected());
        // The offline watch's stored mode, normal, stays selected.
        assertTrue(((TextView) activity.findViewById(R.id.tv_location_mode_normal)).isSelected());
    }
}
