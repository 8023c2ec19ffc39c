/*
 * Drives ApplyForAfterSaleActivity with a logged-in user and checks which of its two layouts the
 * server's data selects. The default watch gets layout_repair, and its repair button leads through
 * an out-of-warranty dialog to ApplyForRepairActivity with order type 1. After switching to w2002
 * the screen shows layout_after_sale instead, and the exchange button ends in a paused-repairs
 * dialog that starts nothing. Each test polls with AppHarness.idleUntil until the server-driven
 * layout appears before it taps anything.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApplyForAfterSaleActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Sets the foreground flag in preferences before any activity is built.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aWatchBoughtLongAgoGetsTheRepairViewAndItsRepairForm() throws Exception {
        ApplyForAfterSaleActivity activity = Robolectric.buildActivity(ApplyForAfterSaleActivity.class).setup().get();
        // The layout is chosen after a server reply, so the test waits for the visibility change
        // instead of asserting right after setup.
        AppHarness.idleUntil(() -> activity.findViewById(R.id.layout_repair).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_after_sale).getVisibility());

        // The first "Apply for repair" is the screen's button; the same text is tapped again
        // below, this time inside the dialog.
        AfterSaleViews.withText(activity.getWindow().getDecorView(), "Apply for repair").performClick();
        // bought 400 days ago: the one-year warranty is over
        assertTrue(AfterSaleViews.dialogTexts().toString(), AfterSaleViews.dialogTexts().contains("Out of warranty"));
        AfterSaleViews.tapInDialog("Apply for repair");

        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyForRepairActivity.class.getName(), form.getComponent().getClassName());
        // 0 is the default handed to getIntExtra, so a missing extra fails this check instead of
        // passing by accident.
        assertEquals(1, form.getIntExtra("INTENT_KEY_REPAIR_ORDER_TYPE", 0));
    }

    @Test
    public void aRecentPurchaseGetsTheAfterSaleViewAndThePausedModelIsBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // Waits until the model holds w2002's repair-disable period, so the activity is built with
        // it already loaded.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().getAfterSaleRepairDisablePeriod(app) != null);

        ApplyForAfterSaleActivity activity = Robolectric.buildActivity(ApplyForAfterSaleActivity.class).setup().get();
        AppHarness.idleUntil(() -> activity.findViewById(R.id.layout_after_sale).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_repair).getVisibility());

        AfterSaleViews.withText(activity.getWindow().getDecorView(), "Apply for exchange").performClick();
        assertTrue(AfterSaleViews.dialogTexts().toString(), AfterSaleViews.dialogTexts().contains("Repairs paused"));
        AfterSaleViews.tapInDialog("OK");
        // null here means that tapping OK on the pause dialog started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
