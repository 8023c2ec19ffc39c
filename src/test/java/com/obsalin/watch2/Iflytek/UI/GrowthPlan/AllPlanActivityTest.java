/*
 * Checks that the all-plans screen sorts the seeded plans into an ongoing list and a finished
 * list. It also checks that tapping a finished plan opens PlanSetActivity with that plan and flag
 * 2. Each test starts the app on a fresh StandInServer and logs in. It sets the front-stage
 * preference before building any screen, and the server is stopped afterwards.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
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

@RunWith(RobolectricTestRunner.class)
public class AllPlanActivityTest {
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
     * Each row becomes "title|completed/all". For example, "Good habits|0/3" is a plan with none
     * of its three tasks completed. Rows come from a 4000 px layout pass, so only rows that fit
     * are listed.
     */
    private static List<String> titles(AllPlanActivity activity, int listId) {
        List<String> titles = new ArrayList<>();
        for (View row : GrowthTestViews.rows((RecyclerView) activity.findViewById(listId))) {
            titles.add(GrowthTestViews.text(row, R.id.b_title) + "|" + GrowthTestViews.text(row, R.id.b_completed_task)
                    + "/" + GrowthTestViews.text(row, R.id.b_all_task));
        }
        return titles;
    }

    @Test
    public void listsOngoingAndFinishedPlansAndOpensOne() throws Exception {
        AllPlanActivity activity = Robolectric.buildActivity(AllPlanActivity.class).setup().get();
        // Only the finished list is waited on; the ongoing list is then read without a wait of its
        // own.
        AppHarness.idleUntil(() -> !titles(activity, R.id.activity_set_plan_recycler_list_finished).isEmpty());

        assertEquals("[Good habits|0/3]", titles(activity, R.id.activity_set_plan_recycler_list_ongoing).toString());
        assertEquals("[Summer reading|0/1]", titles(activity, R.id.activity_set_plan_recycler_list_finished).toString());

        GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.activity_set_plan_recycler_list_finished)).get(0).performClick();
        // The intent is the one the tap just started. It carries flag 2 and the whole
        // TaskGroupInfo as a serializable extra, not just an id.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlanSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("INTENT_KEY_PLAN_SET_FLAG", -1));
        assertEquals("Summer reading", ((TaskGroupInfo) next.getSerializableExtra("INTENT_KEY_TASK_GROUP_INFO")).getTitle());
    }
}
