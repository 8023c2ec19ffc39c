/*
 * Walks one new task from an empty plan to the saved plan, with both editor screens driven under
 * Robolectric. The answer helper stands in for each sub-screen: it clicks a row, takes the intent
 * that the click started and feeds a RESULT_OK reply back, so every row is set without opening its
 * screen. The plan screen opens the task screen. The task screen only lets the save through once
 * every required field is set, and its result flows back into the plan, which sends the finished
 * plan on when done is pressed.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TaskSetActivityTest {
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

    /** Taps the row and answers the screen it opens with the given result. */
    private static Intent answer(Activity activity, View row, Intent result) {
        // The click must start an activity. receiveResult then sends RESULT_OK and the given
        // intent to onActivityResult, as if the opened screen had finished.
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, result);
        // Returned so that a caller can check which screen the row opened.
        return opened;
    }

    @Test
    public void newTaskIsSetUpAndSavedIntoANewPlan() {
        // a plan from scratch, as the "add new plan" cell opens it
        PlanSetActivity plan = Robolectric.buildActivity(PlanSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlanSetActivity.class)).setup().get();
        RecyclerView planRows = plan.findViewById(R.id.rv_task_list);
        // Row 1 of the plan is its title, so the reply names the plan "Tidy up".
        answer(plan, GrowthTestViews.rows(planRows).get(1), new Intent().putExtra("INTENT_KEY_TITLE", "Tidy up"));
        List<View> rows = GrowthTestViews.rows(planRows);
        // The last row adds a task, and clicking it opens the task editor.
        rows.get(rows.size() - 1).performClick();
        Intent toTask = shadowOf(plan).getNextStartedActivity();
        assertEquals(TaskSetActivity.class.getName(), toTask.getComponent().getClassName());

        TaskSetActivity task = Robolectric.buildActivity(TaskSetActivity.class, toTask).setup().get();
        RecyclerView taskRows = task.findViewById(R.id.task_set_rv);
        // Row 1 is the task's title and icon, row 2 its time, row 3 its period, row 4 its repeat
        // days and row 5 its beans.
        answer(task, GrowthTestViews.rows(taskRows).get(1), new Intent()
                .putExtra("INTENT_KEY_TITLE", "Make the bed").putExtra("INTENT_KEY_TASK_ICON", "http://files.example/bed.png"));
        answer(task, GrowthTestViews.rows(taskRows).get(2), new Intent()
                .putExtra("INTENT_KEY_TASK_START_TIME", "07:15").putExtra("INTENT_KEY_TASK_END_TIME", ""));
        // not yet saveable: no repeat days
        assertFalse(task.findViewById(R.id.rightText).isClickable());
        Intent toWeek = answer(task, GrowthTestViews.rows(taskRows).get(4), new Intent()
                .putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(6, 7))));
        assertEquals(SelectWeekRepeatActivity.class.getName(), toWeek.getComponent().getClassName());
        // With repeat days 6 and 7 and 4 beans set, only the period is still missing.
        answer(task, GrowthTestViews.rows(taskRows).get(5), new Intent().putExtra("INTENT_KEY_TASK_REWARD", 4));
        // the plan has no period yet, so neither has its new task
        assertFalse(task.findViewById(R.id.rightText).isClickable());
        String today = LocalDate.now().toString();
        // The period runs from today to today plus 13, which is 14 days.
        answer(task, GrowthTestViews.rows(taskRows).get(3), new Intent()
                .putExtra("INTENT_KEY_PLAN_START_DATE", today)
                .putExtra("INTENT_KEY_PLAN_END_DATE", LocalDate.now().plusDays(13).toString()));
        // The end time came back empty, so the time row shows only the start.
        assertEquals("07:15", GrowthTestViews.text(GrowthTestViews.rows(taskRows).get(2), R.id.common_item_value_tv));

        // The save becomes clickable only now that all five rows are set.
        assertTrue(task.findViewById(R.id.rightText).isClickable());
        task.findViewById(R.id.rightText).performClick();
        // The task screen puts the finished task into its result intent, and that intent is handed
        // to the plan unchanged.
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        Intent saved = shadowOf(task).getResultIntent();

        // the plan takes the task and, having no period yet, the task's period
        shadowOf(plan).receiveResult(toTask, Activity.RESULT_OK, saved);
        // The plan is complete once it has a title, a period taken over from its task, and at
        // least this one task.
        assertTrue(plan.findViewById(R.id.tv_done).isClickable());
        plan.findViewById(R.id.tv_done).performClick();
        // Done starts a further screen with the whole plan as a serializable extra. Reading that
        // extra shows exactly what would be sent.
        TaskGroupInfo sent = (TaskGroupInfo) shadowOf(plan).getNextStartedActivity().getSerializableExtra("INTENT_KEY_TASK_GROUP_INFO");
        assertEquals("Tidy up", sent.getTitle());
        assertEquals(today, sent.getBeginDate());
        TaskInfo made = sent.getTaskInfoList().get(0);
        // Joins the fields so that one assert covers the title, the start time, both repeat days
        // and the beans.
        assertEquals("Make the bed|07:15|6,7|4", made.getTitle() + "|" + made.getBeginTime() + "|"
                + made.getWeekIntList().get(0) + "," + made.getWeekIntList().get(1) + "|" + made.getRewardPerProgress());
    }
}
