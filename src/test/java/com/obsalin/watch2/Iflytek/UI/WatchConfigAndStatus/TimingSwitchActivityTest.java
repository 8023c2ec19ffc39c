/*
 * Sets the watch's scheduled power-on time through the timing switch screen and reads it back from
 * the server. It also checks that the offline watch shows an error and leaves its switch off.
 * Times from the config are multiplied by 1000 before DateUtil formats them as hours and minutes,
 * both for the seeded value and for the stored one read back.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimingSwitchActivityTest {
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
    public void powerOnTimeIsSetAndReadBack() throws Exception {
        TimingSwitchActivity activity = Robolectric.buildActivity(TimingSwitchActivity.class).setup().get();
        TextView onSwitch = activity.findViewById(R.id.tv_timing_on_switch);
        TextView onTime = activity.findViewById(R.id.tv_timing_on_time);
        // The expected label is built with the string resource and DateUtil from the seeded
        // on-time, so the wait ends once the stored config is shown.
        String seeded = activity.getString(R.string.timing_switch_on_time, DateUtil.formatHourMinute(111600 * 1000L));
        AppHarness.idleUntil(() -> seeded.equals(onTime.getText().toString()));

        onSwitch.performClick();
        // Waits until the switch is shown on before the time is changed.
        AppHarness.idleUntil(onSwitch::isSelected);
        onTime.performClick();
        // Clicking the time row shows a TimePickerDialog, which is then the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label has text before the time, so only its end is compared with the picked 06:45.
        AppHarness.idleUntil(() -> onTime.getText().toString().endsWith("06:45"));

        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("timingswitch"));
        AppHarness.idleUntil(read::isDone);
        // The timingswitch value is a string that TimingSwitchInfo parses itself.
        TimingSwitchInfo stored = new TimingSwitchInfo(JSON.parseObject(read.responseBody).getString("timingswitch"));
        assertTrue(stored.isOnEnable());
        assertEquals("06:45", DateUtil.formatHourMinute(stored.getOnTime() * 1000L));
        // Only the on side was touched, so the off switch stays stored as off.
        assertFalse(stored.isOffEnable());
    }

    @Test
    public void offlineWatchShowsErrorAndStaysOff() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        TimingSwitchActivity activity = Robolectric.buildActivity(TimingSwitchActivity.class).setup().get();
        TextView offSwitch = activity.findViewById(R.id.tv_timing_off_switch);

        offSwitch.performClick();
        AppHarness.idleUntil(SetWifiActivityTest::errorDialogShowing);
        // After the refused request the switch is still shown off.
        assertFalse(offSwitch.isSelected());
    }
}
