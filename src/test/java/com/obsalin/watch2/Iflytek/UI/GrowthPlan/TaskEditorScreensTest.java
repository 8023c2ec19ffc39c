/*
 * Opens each editor screen on its own with the extras a caller would send, drives its views, and
 * reads back the result intent that Robolectric's shadow recorded. These screens are the plan
 * title, the task title and icon, the task time and the task beans. The screens start from
 * explicit intents, so no calling activity is involved.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The screens a plan's title and a task's title and icon, time and beans are picked on. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorScreensTest {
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

    /**
     * Builds an explicit intent to the screen and copies the given extras into it, then takes the
     * screen through setup.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void planTitleIsTypedAndReturned() {
        ModifyPlanTitleActivity activity = open(ModifyPlanTitleActivity.class, new Intent().putExtra("INTENT_KEY_TITLE", "Old"));
        ((EditText) activity.findViewById(R.id.et_title)).setText("  Morning routine ");
        // bt_right saves, and the returned title is trimmed: "  Morning routine " comes back as
        // "Morning routine".
        activity.findViewById(R.id.bt_right).performClick();

        // The shadow keeps the code and intent passed to setResult, so they can be checked without
        // a caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Morning routine", shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_TITLE"));
    }

    @Test
    public void taskTitleAndPickedIconAreReturned() {
        ModifyTaskTitleIconActivity activity = open(ModifyTaskTitleIconActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.et_title)).setText("Water the plants");
        // Index 2 picks the third icon, and the result carries that icon's URL for its selected
        // state.
        GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.rv_icon_list)).get(2)
                .findViewById(R.id.iv_task_icon).performClick();
        activity.findViewById(R.id.tv_done).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Water the plants", result.getStringExtra("INTENT_KEY_TITLE"));
        assertEquals("http://cdn.example/pic/task_icon_03_selected.png", result.getStringExtra("INTENT_KEY_TASK_ICON"));
    }

    @Test
    public void taskTimeFromTheWheelsIsReturnedAndAnEndBeforeTheStartIsRefused() {
        ModifyTaskTimeActivity activity = open(ModifyTaskTimeActivity.class,
                new Intent().putExtra("INTENT_KEY_TASK_START_TIME", "07:15"));
        // Switching on the end time makes the end wheels count. Hour index 6 gives an end before
        // 07:15, so done shows the error dialog and the screen stays open.
        activity.findViewById(R.id.iv_end_time_switch).performClick();
        ((WheelView) activity.findViewById(R.id.wv_end_hour)).setCurrentItem(6);
        activity.findViewById(R.id.tv_done).performClick();
        // Runs the pending main-thread work so that a dialog raised by the click is showing before
        // the lookup.
        ShadowLooper.idleMainLooper();
        assertNotNull(GrowthTestViews.shownDialogWith("The end time is before the start time."));
        assertFalse(activity.isFinishing());

        ((WheelView) activity.findViewById(R.id.wv_end_hour)).setCurrentItem(8);
        ((WheelView) activity.findViewById(R.id.wv_end_minute)).setCurrentItem(0);
        activity.findViewById(R.id.tv_done).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("07:15", result.getStringExtra("INTENT_KEY_TASK_START_TIME"));
        assertEquals("08:00", result.getStringExtra("INTENT_KEY_TASK_END_TIME"));
    }

    @Test
    public void endTimeSwitchedOnAfterAStartAt0759IsPresetTo0800() {
        // With a start at 07:59, switching on the end presets it one minute later to 08:00. That
        // crosses into the next hour, and with no wheel moved, done passes with no dialog.
        ModifyTaskTimeActivity activity = open(ModifyTaskTimeActivity.class,
                new Intent().putExtra("INTENT_KEY_TASK_START_TIME", "07:59"));
        activity.findViewById(R.id.iv_end_time_switch).performClick();
        activity.findViewById(R.id.tv_done).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(GrowthTestViews.shownDialogWith("The end time is before the start time."));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("07:59", result.getStringExtra("INTENT_KEY_TASK_START_TIME"));
        assertEquals("08:00", result.getStringExtra("INTENT_KEY_TASK_END_TIME"));
    }

    @Test
    public void taskBeansAreTheTappedCount() {
        // Starts at 1 bean. Tapping the row at index 3 returns 4, so the count is the row index
        // plus one.
        ModifyTaskRewardActivity activity = open(ModifyTaskRewardActivity.class, new Intent().putExtra("INTENT_KEY_TASK_REWARD", 1));
        GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.rv_reward_list)).get(3)
                .findViewById(R.id.iv_reward).performClick();
        activity.findViewById(R.id.btn_confirm).performClick();

        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("INTENT_KEY_TASK_REWARD", 0));
    }
}
