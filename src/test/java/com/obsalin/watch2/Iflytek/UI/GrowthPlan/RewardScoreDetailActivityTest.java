/*
 * Drives the bean-history screen under Robolectric against the server that AppHarness.startApp
 * brings up. Each test logs in, sets the foreground flag in preferences, opens the screen from the
 * growth home's click, and then polls with AppHarness.idleUntil until the server's reply is drawn.
 * The helpers layOut and days force a 480 by 640 layout before they read the nested lists, because
 * a RecyclerView has no child views until a layout pass. The tests cover the first page and the
 * paging on scroll, a score that rises after a task is confirmed, and a watch with no records.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The bean history, fetched in 10-day windows going back, older ones when scrolled to the end. */
@RunWith(RobolectricTestRunner.class)
public class RewardScoreDetailActivityTest {
    /**
     * Holds what AppHarness.startApp returns, so that tearDown can stop it after every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Set after logIn, so every screen the test opens next sees the app as being in front.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Reached from the growth home's bean number. */
    private static RewardScoreDetailActivity openHistory() {
        // setup() takes the home through create, start and resume, so the click below lands on a
        // live screen.
        GrowthAndRewardActivity home = Robolectric.buildActivity(GrowthAndRewardActivity.class).setup().get();
        home.findViewById(R.id.ll_reward_bean_number).performClick();
        // Pops the intent that the click started. The class check fails here if the click went to
        // any other screen.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RewardScoreDetailActivity.class.getName(), next.getComponent().getClassName());
        // Built from that same intent, so any extras the home added reach the history screen.
        return Robolectric.buildActivity(RewardScoreDetailActivity.class, next).setup().get();
    }

    /** Lays the screen out on a small phone, so the history is longer than the screen. */
    private static void layOut(RewardScoreDetailActivity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs pin the whole window to 480 by 640, whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 640);
    }

    /** Each day's records as "title amount" lists, the newest day first. */
    private static List<List<String>> days(RewardScoreDetailActivity activity) {
        // Lays out again on every call, so days bound since the last call can be read. idleUntil
        // calls this over and over while it waits.
        layOut(activity);
        List<List<String>> days = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rv_reward_score);
        // Counts bound child views, not adapter items, so a day appears only once it is laid out.
        // Each child holds its own inner list of records.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView day = list.getChildAt(i).findViewById(R.id.list_record_by_date);
            List<String> records = new ArrayList<>();
            for (int j = 0; j < day.getChildCount(); j++) {
                View row = day.getChildAt(j);
                // For example, a row with title Brush teeth and amount +2 becomes "Brush teeth
                // +2".
                records.add(GrowthTestViews.text(row, R.id.txt_task_title) + " " + GrowthTestViews.text(row, R.id.txt_reward_amount));
            }
            days.add(records);
        }
        return days;
    }

    private static String text(RewardScoreDetailActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsTheLastTenDaysAndOlderDaysWhenScrolledToTheEnd() throws Exception {
        RewardScoreDetailActivity activity = openHistory();
        // Seven day groups is the first window's count in the server's data. Polling covers the
        // wait for the network reply.
        AppHarness.idleUntil(() -> days(activity).size() == 7);

        assertEquals("12", text(activity, R.id.tv_reward_score));
        // two done tasks (2 and 3 beans) wait for the parent
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_reward_pending).getVisibility());
        // The pending total is the sum of the waiting tasks, 2 + 3 = 5.
        assertEquals("5", text(activity, R.id.tv_reward_pending));
        assertEquals("[Practise piano +5, Tidy the desk +3, Brush teeth +2]", days(activity).get(0).toString());
        assertEquals("[Exchanged: Ice cream -8]", days(activity).get(3).toString());
        assertEquals("[Exchanged: Comic book -11]", days(activity).get(6).toString());

        NestedScrollView scroll = activity.findViewById(R.id.sv_reward_detail);
        // NestedScrollView clamps the offset to its end, so this huge value reaches the bottom,
        // which starts the load of the next older window.
        scroll.scrollTo(0, Integer.MAX_VALUE / 2);
        // The older window adds two days, which takes the count from 7 to 9.
        AppHarness.idleUntil(() -> days(activity).size() == 9);
        assertEquals("[Read a chapter +1]", days(activity).get(8).toString());
        // The empty view stays hidden because records exist.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void confirmedTaskRaisesTheScoreShown() throws Exception {
        RewardScoreDetailActivity activity = openHistory();
        AppHarness.idleUntil(() -> days(activity).size() == 7);

        // Confirms task p1-1 through the app's own model while the screen is open. The shown score
        // then rises by 3, from 12 to 15, with no reopening.
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getGrowthPlanModel().requestConfirmTask(request, "p1-1");
        AppHarness.idleUntil(() -> text(activity, R.id.tv_reward_score).equals("15"));
    }

    @Test
    public void watchWithoutRecordsShowsTheEmptyHistory() throws Exception {
        // Switching the current watch before the screen opens makes it ask for w2002's history,
        // which the server has none of.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        RewardScoreDetailActivity activity = openHistory();
        AppHarness.idleUntil(() -> activity.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
        assertEquals("0", text(activity, R.id.tv_reward_score));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_reward_pending).getVisibility());
    }
}
