/*
 * Turns the watch's SMS whitelist off from its settings screen and reads the setting back from the
 * server, then checks that with watch w2002 selected, a tap leaves the switch off and shows the
 * error dialog.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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
public class MessageWhitelistActivityTest {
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
    public void whitelistIsTurnedOffAndReadBack() throws Exception {
        MessageWhitelistActivity activity = Robolectric.buildActivity(MessageWhitelistActivity.class).setup().get();
        TextView whitelistSwitch = activity.findViewById(R.id.tv_msg_whitelist_switch);
        // The switch is selected once the current setting has loaded, showing the whitelist starts
        // on.
        AppHarness.idleUntil(whitelistSwitch::isSelected);

        whitelistSwitch.performClick();
        AppHarness.idleUntil(() -> !whitelistSwitch.isSelected());

        // The setting is read back with a separate config request for the sms_config key rather
        // than from the screen, so the test checks what the server stored.
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("sms_config"));
        AppHarness.idleUntil(read::isDone);
        assertEquals(0, JSON.parseObject(read.responseBody).getIntValue("sms_config"));
    }

    @Test
    public void offlineWatchShowsErrorAndStaysOff() throws Exception {
        // Switching to watch w2002 before the screen opens makes the screen load that watch's
        // setting.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        MessageWhitelistActivity activity = Robolectric.buildActivity(MessageWhitelistActivity.class).setup().get();
        TextView whitelistSwitch = activity.findViewById(R.id.tv_msg_whitelist_switch);

        whitelistSwitch.performClick();
        AppHarness.idleUntil(SetWifiActivityTest::errorDialogShowing);
        // After the error the switch stays unselected.
        assertFalse(whitelistSwitch.isSelected());
    }
}
