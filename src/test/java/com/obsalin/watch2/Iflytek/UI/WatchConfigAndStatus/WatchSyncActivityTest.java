/*
 * Checks with Robolectric that the picture-sync screen shows the watch's stored pic_sync_mode,
 * writes each change back to the server, and leaves the mode unchanged when the request for watch
 * w2002 ends in an error dialog. Each test starts the app against a local server, logs in and
 * marks the app as in front, then stops the server afterwards. The storedMode helper reads the
 * mode straight from the server, so the screen's state and the stored value are checked
 * separately.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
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
public class WatchSyncActivityTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown, so no test sees another's
     * stored changes.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Set before any activity is built, so every screen in these tests starts with the app
        // counted as in front.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches only the pic_sync_mode key, waits until the request reports done, and parses that
     * key from the raw JSON body; fastjson's getIntValue gives 0 if the key is absent.
     */
    private static int storedMode() throws Exception {
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("pic_sync_mode"));
        AppHarness.idleUntil(read::isDone);
        return JSON.parseObject(read.responseBody).getIntValue("pic_sync_mode");
    }

    @Test
    public void syncModeIsSavedAndShownBack() throws Exception {
        // setup() runs the activity through create, start and resume; its config load finishes
        // asynchronously, hence the wait below.
        WatchSyncActivity activity = Robolectric.buildActivity(WatchSyncActivity.class).setup().get();
        View offIcon = activity.findViewById(R.id.offIcon);
        View detail = activity.findViewById(R.id.detailLayout);
        CheckBox checkBox = activity.findViewById(R.id.checkBox);
        // w2001 syncs, without the option (mode 2)
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchConfigModel().getWatchConfig().getPicSyncMode() == 2);
        assertTrue(offIcon.isSelected());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertFalse(checkBox.isChecked());
        assertFalse(((TextView) activity.findViewById(R.id.syncDescTextView)).getText().toString().isEmpty());

        // Tapping the detail area ticks the box and the stored mode moves from 2 to 3.
        detail.performClick();
        AppHarness.idleUntil(checkBox::isChecked);
        assertEquals(3, storedMode());

        // Switching off hides the details and stores mode 1 whatever the box showed.
        offIcon.performClick();
        AppHarness.idleUntil(() -> detail.getVisibility() == View.GONE);
        assertFalse(offIcon.isSelected());
        assertEquals(1, storedMode());

        // opened again, the screen shows what the watch keeps
        WatchSyncActivity again = Robolectric.buildActivity(WatchSyncActivity.class).setup().get();
        // A new instance has only the server's mode 1 to go by, so it must open unselected with
        // details hidden.
        AppHarness.idleUntil(() -> !again.findViewById(R.id.offIcon).isSelected());
        assertEquals(View.GONE, again.findViewById(R.id.detailLayout).getVisibility());
    }

    @Test
    public void offlineWatchRefusesAndStaysOff() throws Exception {
        // Switched before the activity is built, so the screen loads w2002's config, whose mode is
        // 1.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        WatchSyncActivity activity = Robolectric.buildActivity(WatchSyncActivity.class).setup().get();
        View offIcon = activity.findViewById(R.id.offIcon);
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchConfigModel().getWatchConfig().getPicSyncMode() == 1);
        assertFalse(offIcon.isSelected());

        offIcon.performClick();
        // The error dialog is detected with the helper from SetWifiActivityTest; afterwards the
        // screen and the stored mode must still read off, 1.
        AppHarness.idleUntil(SetWifiActivityTest::errorDialogShowing);
        assertFalse(offIcon.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.detailLayout).getVisibility());
        assertEquals(1, storedMode());
    }
}
