/*
 * Checks the period editor in task mode, where a task's dates must fall within its plan's dates.
 * Dates are built from today and passed as ISO strings from LocalDate.toString, so the test does
 * not depend on the day it runs. A start date that is too early gives an error dialog and leaves
 * the screen open. A period inside the plan is returned as RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GrowthPlanModifyPeriodActivityTest {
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

    /** Opened as TaskSetActivity opens it for a task's period inside its plan's dates. */
    private static GrowthPlanModifyPeriodActivity openTaskPeriod(String planStart, String planEnd, String taskStart, String taskEnd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrowthPlanModifyPeriodActivity.class);
        // This flag puts the screen in task mode. All four dates are passed as strings, not dates.
        intent.putExtra("INTENT_KEY_IS_TASK_PERIOD", true);
        intent.putExtra("INTENT_KEY_PLAN_START_DATE", planStart);
        intent.putExtra("INTENT_KEY_PLAN_END_DATE", planEnd);
        intent.putExtra("INTENT_KEY_TASK_START_DATE", taskStart);
        intent.putExtra("INTENT_KEY_TASK_END_DATE", taskEnd);
        return Robolectric.buildActivity(GrowthPlanModifyPeriodActivity.class, intent).setup().get();
    }

    @Test
    public void taskPeriodStartingBeforeThePlanIsRefused() {
        LocalDate today = LocalDate.now();
        String planStart = today.plusDays(5).toString();
        // The plan runs from today+5 to today+40, but the task starts at today+1, four days too
        // early.
        GrowthPlanModifyPeriodActivity activity = openTaskPeriod(planStart, today.plusDays(40).toString(),
                today.plusDays(1).toString(), today.plusDays(20).toString());

        activity.findViewById(R.id.bt_right).performClick();
        // Running the main looper lets the error dialog show before it is looked for.
        ShadowLooper.idleMainLooper();

        assertNotNull(GrowthTestViews.shownDialogWith("A task cannot start before the plan starts (" + planStart + ")."));
        // A refused period keeps the screen open so the dates can be changed.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void taskPeriodInsideThePlanIsReturned() {
        LocalDate today = LocalDate.now();
        String taskStart = today.plusDays(6).toString();
        String taskEnd = today.plusDays(20).toString();
        // The task, from today+6 to today+20, lies within the plan, which runs from today+5 to
        // today+40.
        GrowthPlanModifyPeriodActivity activity = openTaskPeriod(today.plusDays(5).toString(), today.plusDays(40).toString(),
                taskStart, taskEnd);

        activity.findViewById(R.id.bt_right).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The task's dates come back under the PLAN_START and PLAN_END keys, not the TASK keys
        // they were sent under.
        assertEquals(taskStart, shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_PLAN_START_DATE"));
        assertEquals(taskEnd, shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_PLAN_END_DATE"));
    }
}
