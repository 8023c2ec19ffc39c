/*
 * Drives the growth-and-reward screen against the server's seeded data, which has three tasks for
 * today, a score of 12 beans and two rewards. Each test opens the screen the way MainActivity
 * would, waits until the task list has loaded, acts through buttons, dialogs or follow-up screens,
 * then waits for the visible result. Bean totals are traced from the start value: confirming Brush
 * teeth gives 14, and confirming both waiting tasks gives 17. One test walks the add-plan flow
 * through three further screens and checks that they all close while this screen stays open.
 * Another opens the screen for a second watch and turns its function on.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.GrowthPlanModel;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GrowthAndRewardActivityTest {
    /**
     * A new server per test means each test sees the seed unchanged by earlier tests.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Reached from MainActivity: the app is already in the foreground.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opened as MainActivity opens it, for the grid entry (no watch) or a task push (a watch). */
    private static GrowthAndRewardActivity open(String watchId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrowthAndRewardActivity.class);
        // With null, no extra is set, so the screen works on whatever watch is already current.
        if (watchId != null) {
            intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        }
        return Robolectric.buildActivity(GrowthAndRewardActivity.class, intent).setup().get();
    }

    /** Today's task rows as "title|status text" (status empty while the confirm button shows). */
    private static List<String> tasks(GrowthAndRewardActivity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.recycler_task_view))) {
            TextView status = row.findViewById(R.id.tv_task_status);
            rows.add(GrowthTestViews.text(row, R.id.tv_task_title) + "|"
                    + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        }
        return rows;
    }

    private static String beans(GrowthAndRewardActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_reward_bean_number)).getText().toString();
    }

    @Test
    public void showsTodaysTasksBeansAndRewardCount() throws Exception {
        GrowthAndRewardActivity activity = open(null);
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        // Only Practise piano shows a status. The other two rows are waiting for the parent's
        // confirmation.
        assertEquals("[Brush teeth|, Tidy the desk|, Practise piano|To do]", tasks(activity).toString());
        assertEquals("12", beans(activity));
        // The reward count has a wait of its own, as the task rows arriving is not taken to mean
        // it has been filled.
        AppHarness.idleUntil(() -> ((TextView) activity.findViewById(R.id.tv_reward_task_count)).getText().toString().equals("2"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe_refresh).getVisibility());
        // rewards are set: no prompt to set one
        assertNull(GrowthTestViews.shownDialogWith(activity.getString(R.string.growth_there_is_reward)));
    }

    @Test
    public void beansWithoutARewardPromptForTheRewardList() throws Exception {
        GrowthPlanModel model = AppManager.getInstance().getGrowthPlanModel();
        TokenRequest list = new TokenRequest();
        // Every reward is listed and then deleted through the model, and each request is awaited.
        // The server therefore has none before the screen opens.
        model.requestRewardList(list);
        AppHarness.idleUntil(list::isDone);
        for (RewardInfo reward : model.getRewardList()) {
            TokenRequest delete = new TokenRequest();
            model.deleteReward(delete, reward);
            AppHarness.idleUntil(delete::isDone);
        }

        GrowthAndRewardActivity activity = open(null);
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith(activity.getString(R.string.growth_there_is_reward)) != null);
        String receive = activity.getString(R.string.growth_receive);
        // The dialog is found by the receive label itself, and the TextView carrying that exact
        // label is the one clicked.
        GrowthTestViews.findText(GrowthTestViews.shownDialogWith(receive).getWindow().getDecorView(), receive).performClick();

        assertEquals(RewardListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmingOneTaskAddsItsBeans() throws Exception {
        GrowthAndRewardActivity activity = open(null);
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        View brush = GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.recycler_task_view)).get(0);
        brush.findViewById(R.id.btn_confirm_task).performClick();
        // Brush teeth is worth 2 beans here, as 12 becomes 14, while the next row keeps its hidden
        // status.
        AppHarness.idleUntil(() -> tasks(activity).get(0).equals("Brush teeth|Confirmed"));

        assertEquals("Tidy the desk|", tasks(activity).get(1));
        assertEquals("14", beans(activity));
    }

    @Test
    public void confirmAllConfirmsEveryDoneTask() throws Exception {
        GrowthAndRewardActivity activity = open(null);
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        activity.findViewById(R.id.tv_confirm_all).performClick();
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("Confirm every task the child has done?") != null);
        GrowthTestViews.findText(GrowthTestViews.shownDialogWith("Continue").getWindow().getDecorView(), "Continue").performClick();
        // Practise piano stays "To do": only the tasks waiting for confirmation change.
        AppHarness.idleUntil(() -> tasks(activity).toString().equals("[Brush teeth|Confirmed, Tidy the desk|Confirmed, Practise piano|To do]"));

        // 12 + 2 for Brush teeth + 3 for Tidy the desk = 17.
        assertEquals("17", beans(activity));
        // nothing is left to confirm
        activity.findViewById(R.id.tv_confirm_all).performClick();
        // A second press finds nothing waiting and shows a notice instead of the question.
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("No task is waiting for confirmation.") != null);
    }

    @Test
    public void receivingADoneTaskCompletesItWithItsBeans() throws Exception {
        // The controller is kept so the screen can be paused and resumed later in this test.
        ActivityController<GrowthAndRewardActivity> controller = Robolectric.buildActivity(GrowthAndRewardActivity.class).setup();
        GrowthAndRewardActivity activity = controller.get();
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        View brush = GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.recycler_task_view)).get(0);
        brush.findViewById(R.id.btn_receive_reward).performClick();
        AppHarness.idleUntil(() -> tasks(activity).get(0).equals("Brush teeth|" + activity.getString(R.string.growth_complete)));

        // back on the screen, the score counts the task's beans
        controller.pause().resume();
        // The 14 appears only after the resume, so the test depends on the screen reloading the
        // score when it comes back.
        AppHarness.idleUntil(() -> beans(activity).equals("14"));
    }

    @Test
    public void submittedPlanClosesThePlanScreensAndItsTasksShowHere() throws Exception {
        GrowthAndRewardActivity activity = open(null);
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        activity.findViewById(R.id.iv_add_menu).performClick();
        // The add menu shows a dialog with a list, and the row with the add-plan text is tapped
        // there.
        GrowthTestViews.tapListRow(ShadowDialog.getLatestDialog(), activity.getString(R.string.growth_add_plan));
        PlanSetCreateNewPlanActivity templates = Robolectric.buildActivity(PlanSetCreateNewPlanActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView own = templates.findViewById(R.id.list_custom);
        AppHarness.idleUntil(() -> GrowthTestViews.rows(own).size() == 2);
        // the finished "Summer reading" again, from today
        GrowthTestViews.rows(own).get(1).performClick();
        // Each screen is built from the intent the previous one started: template list, then plan
        // editor, then certificate. The certificate's title-bar button submits the plan.
        PlanSetActivity plan = Robolectric.buildActivity(PlanSetActivity.class, shadowOf(templates).getNextStartedActivity()).setup().get();
        plan.findViewById(R.id.tv_done).performClick();
        PlanSetCertificateActivity certificate = Robolectric.buildActivity(PlanSetCertificateActivity.class,
                shadowOf(plan).getNextStartedActivity()).setup().get();
        certificate.findViewById(R.id.btn_title_bar_right).performClick();

        // The new plan adds one task for today, so three rows become four.
        AppHarness.idleUntil(() -> tasks(activity).size() == 4);
        assertTrue(certificate.isFinishing() && plan.isFinishing() && templates.isFinishing());
        assertFalse(activity.isFinishing());
        assertTrue(tasks(activity).contains("Read a chapter|" + activity.getString(R.string.growth_in_progress)));
    }

    @Test
    public void watchFromTaskPushBecomesCurrentAndItsFunctionCanBeTurnedOn() throws Exception {
        // The watch id comes in the way a task push passes it, and the screen first shows the
        // function-disabled panel.
        GrowthAndRewardActivity activity = open("w2002");
        AppHarness.idleUntil(() -> activity.findViewById(R.id.cl_function_disabled).getVisibility() == View.VISIBLE);

        assertEquals("w2002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // While the function is off, the task area is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh).getVisibility());

        activity.findViewById(R.id.btn_turn_function_on).performClick();
        // on, but the watch has no plan yet: the screen offers to create one
        AppHarness.idleUntil(() -> activity.findViewById(R.id.cl_function_disabled).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_empty_plan).getVisibility());
        // After turning the function on, the state reads 0, while switching it off in
        // GrowthPlanSetActivityTest reads 2.
        assertEquals(0, AppManager.getInstance().getGrowthPlanModel().getFunctionState());

        activity.findViewById(R.id.btn_create_plan).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PlanSetCreateNewPlanActivity.class.getName(), next.getComponent().getClassName());
    }
}
