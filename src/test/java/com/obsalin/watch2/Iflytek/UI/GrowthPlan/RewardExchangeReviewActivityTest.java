/*
 * Drives the parent's review of reward exchange applications under Robolectric and checks the row
 * status, the bean score kept by the growth plan model, and the dialogs shown. openReview reaches
 * the review screen through the reward list's entry and waits for the three applications and a
 * score of 12 before any test acts. Tests answer a row by tapping its button and choosing in the
 * sheet dialog, and some answer an application behind the screen's back through the model to reach
 * server-side refusals. The last test feeds a push message through PushMessageHandler and follows
 * its dialog into the review of the watch named in the push.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.PushMessageHandler;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The parent answers the child's reward exchange applications, which changes the bean score. */
@RunWith(RobolectricTestRunner.class)
public class RewardExchangeReviewActivityTest {
    /**
     * Started in setUp with the app and login, stopped in tearDown after every test.
     */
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

    /** Reached from the reward list's review entry. */
    private static RewardExchangeReviewActivity openReview() throws Exception {
        // The review screen is started from the list screen's review entry, so the list is built
        // first and its started intent reused.
        RewardListActivity list = Robolectric.buildActivity(RewardListActivity.class).setup().get();
        list.findViewById(R.id.tv_reward_review_entry).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        RewardExchangeReviewActivity review = Robolectric.buildActivity(RewardExchangeReviewActivity.class, next).setup().get();
        // Three rows, as the first test lists them, mean the applications have loaded.
        AppHarness.idleUntil(() -> applications(review).size() == 3);
        // the list screen asked for today's records, which bring the score
        AppHarness.idleUntil(() -> beans() == 12);
        return review;
    }

    /**
     * All rows currently bound in the review screen's RecyclerView.
     */
    private static List<View> rows(RewardExchangeReviewActivity review) {
        return GrowthTestViews.rows((RecyclerView) review.findViewById(R.id.recyclerView));
    }

    /** Each application as "title|beans|status" (status "review" while the button shows). */
    private static List<String> applications(RewardExchangeReviewActivity review) {
        List<String> rows = new ArrayList<>();
        for (View row : rows(review)) {
            // The status text only counts once the row's review button is hidden.
            TextView status = row.findViewById(R.id.status);
            rows.add(GrowthTestViews.text(row, R.id.title) + "|" + GrowthTestViews.text(row, R.id.integral) + "|"
                    + (row.findViewById(R.id.button).getVisibility() == View.VISIBLE ? "review" : status.getText()));
        }
        return rows;
    }

    /** Taps the row's review button and the answer in the sheet. */
    private static void answer(RewardExchangeReviewActivity review, int row, String choice) {
        // The row's button opens a sheet; tapListRow picks the answer by its visible text.
        rows(review).get(row).findViewById(R.id.button).performClick();
        GrowthTestViews.tapListRow(ShadowDialog.getLatestDialog(), choice);
    }

    /**
     * Reads the score the model holds, which only changes once a server answer has been processed;
     * hence the tests poll rows before asserting it.
     */
    private static long beans() {
        return AppManager.getInstance().getGrowthPlanModel().getIntegral();
    }

    @Test
    public void satisfiedApplicationTakesItsBeans() throws Exception {
        RewardExchangeReviewActivity review = openReview();
        // Costs show as negative numbers; the first two rows still wait for an answer and the
        // third is already approved.
        assertEquals("[Ice cream|-8|review, Park trip|-20|review, Ice cream|-8|Approved]", applications(review).toString());

        answer(review, 0, "Approved");
        AppHarness.idleUntil(() -> applications(review).get(0).equals("Ice cream|-8|Approved"));
        // Approving the 8-bean ice cream leaves 12 - 8 = 4 beans.
        assertEquals(4, beans());
        // the parent is shown what was granted
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RewardApplyDialog);
        Dialog granted = ShadowDialog.getLatestDialog();
        // The granted dialog puts its texts into the views' hints, so hints are compared.
        assertEquals("Apply for Ice cream", ((TextView) granted.findViewById(R.id.txt_apply_cfm_title)).getHint().toString());
        assertEquals("Costs 8 beans", ((TextView) granted.findViewById(R.id.txt_apply_cfm_integral)).getHint().toString());
    }

    @Test
    public void notSatisfiedApplicationKeepsTheBeans() throws Exception {
        RewardExchangeReviewActivity review = openReview();

        answer(review, 1, "Not approved");
        AppHarness.idleUntil(() -> applications(review).get(1).equals("Park trip|-20|Declined"));
        // Declining costs nothing, so the score stays at 12.
        assertEquals(12, beans());
    }

    @Test
    public void satisfiedApplicationCostingMoreThanTheBeansIsRefused() throws Exception {
        RewardExchangeReviewActivity review = openReview();

        // The park trip costs 20 beans while the child has 12; approval is refused, the row stays
        // under review and the score unchanged.
        answer(review, 1, "Approved");
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("Failed to save the reward") != null);
        assertEquals("Park trip|-20|review", applications(review).get(1));
        assertEquals(12, beans());
    }

    @Test
    public void applicationAnsweredMeanwhileShowsTheCustomerServiceNotice() throws Exception {
        RewardExchangeReviewActivity review = openReview();
        // The sheet is opened but not answered yet; it is kept to answer later.
        rows(review).get(0).findViewById(R.id.button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // answered from another phone while the sheet is open
        RewardApplyInfo first = AppManager.getInstance().getGrowthPlanModel().getRewardApplyList().get(0);
        TokenRequest other = new TokenRequest();
        // Answers the first application directly through the model, with the same request
        // mechanism the screen uses.
        AppManager.getInstance().getGrowthPlanModel().requestHandleRewardApply(other, first, 2);
        AppHarness.idleUntil(other::isDone);

        // The stale sheet now answers an application that was already handled, which leads to the
        // notice instead of a score change.
        GrowthTestViews.tapListRow(sheet, "Approved");
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("If you have questions about this exchange, please contact customer service.") != null);
        assertEquals(12, beans());
    }

    @Test
    public void rewardPushOpensTheReviewOfItsWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers this process as a foreground app process in the shadow ActivityManager, so
        // code asking it for running processes finds the app in front.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        // The home screen has to exist, because the dialog's OK starts the review from it, read
        // back through its shadow.
        GrowthAndRewardActivity home = Robolectric.buildActivity(GrowthAndRewardActivity.class).setup().get();

        // The push names watch w2002 and a reward Kite costing 6; the dialog text checked below is
        // built from these values.
        new PushMessageHandler().handlePushMessage(app, "p1", "{\"cmd\":\"growth_plan\",\"optype\":1,\"watchid\":\"w2002\","
                + "\"data\":{\"title\":\"Kite\",\"integral_cost\":6}}");
        // Runs the work the handler posted to the main looper, which shows the dialog.
        ShadowLooper.idleMainLooper();
        Dialog asked = GrowthTestViews.shownDialogWith("Amy asks for the reward Kite (6 points).");
        assertNotNull(asked);
        GrowthTestViews.findText(asked.getWindow().getDecorView(), "OK").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RewardExchangeReviewActivity.class.getName(), next.getComponent().getClassName());

        // Amy has no application: the review of her watch is empty
        RewardExchangeReviewActivity review = Robolectric.buildActivity(RewardExchangeReviewActivity.class, next).setup().get();
        // Opening the review from the push switched the current watch to the one in the push.
        assertEquals("w2002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // With no applications, the empty view shows and the content container is hidden.
        AppHarness.idleUntil(() -> review.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, review.findViewById(R.id.contentContainer).getVisibility());
    }
}
