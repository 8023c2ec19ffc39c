/*
 * Checks the growth-plan settings screen: switching the function off and the parent-confirm option
 * off. Each change is waited on until the toggle redraws. A freshly built second screen then shows
 * that the server kept both settings.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GrowthPlanSetActivityTest {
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

    @Test
    public void switchesTheFunctionOffAndTheParentConfirmOptionOff() throws Exception {
        GrowthPlanSetActivity activity = Robolectric.buildActivity(GrowthPlanSetActivity.class).setup().get();
        // Both toggles start selected, from the seed, and are checked before any click.
        AppHarness.idleUntil(() -> activity.findViewById(R.id.iv_function_switch).isSelected()
                && activity.findViewById(R.id.iv_parent_confirm_option).isSelected());

        activity.findViewById(R.id.iv_function_switch).performClick();
        AppHarness.idleUntil(() -> !activity.findViewById(R.id.iv_function_switch).isSelected());
        // A state of 2 is what the model holds once the function is off.
        assertEquals(2, AppManager.getInstance().getGrowthPlanModel().getFunctionState());

        activity.findViewById(R.id.iv_parent_confirm_option).performClick();
        AppHarness.idleUntil(() -> !activity.findViewById(R.id.iv_parent_confirm_option).isSelected());

        // the server keeps both: a new visit shows them off
        GrowthPlanSetActivity again = Robolectric.buildActivity(GrowthPlanSetActivity.class).setup().get();
        AppHarness.idleUntil(() -> !again.findViewById(R.id.iv_parent_confirm_option).isSelected());
        assertFalse(again.findViewById(R.id.iv_function_switch).isSelected());
        // The switch stays clickable while off, so it can be turned back on.
        assertTrue(again.findViewById(R.id.iv_function_switch).isClickable());
    }
}
