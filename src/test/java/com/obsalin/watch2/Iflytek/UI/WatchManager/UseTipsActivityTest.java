/*
 * Checks that tapping the done button on the use-tips screen for w2001 clears that watch's
 * needs-tips flag, starts MainActivity with exactly CLEAR_TOP and SINGLE_TOP, and finishes the
 * screen. The test starts the app against a local server and logs in, and the server is stopped
 * afterwards.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UseTipsActivityTest {
    /**
     * Started and logged into per test, stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // The tips open from inside the app (MainActivity, WatchInfoActivity): it is already in front.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buttonMarksTheTipsSeenAndGoesOnToMainScreen() {
        // The flag must be set first, so its being false later proves the button cleared it.
        assertTrue(AppManager.getInstance().getWatchManagerModel().needWatchUseTips("w2001"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UseTipsActivity.class);
        // The tip image is served by the local server; the test never checks that it loaded.
        intent.putExtra("INTENT_KEY_URL", server.baseUrl() + "/files/tips/w2001.png");
        intent.putExtra("INTENT_KEY_WATCH_ID", "w2001");
        UseTipsActivity activity = Robolectric.buildActivity(UseTipsActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_use_tips_done).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared for equality, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertFalse(AppManager.getInstance().getWatchManagerModel().needWatchUseTips("w2001"));
        assertTrue(activity.isFinishing());
    }
}
