/*
 * Edits and deletes the seeded ongoing plan p1 through the screens, then checks the result on the
 * server. openOngoingPlan opens the plan list, taps its first ongoing row and builds
 * PlanSetActivity from the intent that tap started, as the app would. plansOnServer then asks the
 * model for every plan and lists those under a result key as "id|title". Saving goes through the
 * certificate screen, while deleting goes through a confirmation dialog.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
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

/** An ongoing plan opened from the plan list: edited and saved again, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class PlanSetActivityTest {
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

    private static List<String> plansOnServer(String key) throws Exception {
        TokenRequest request = new TokenRequest();
        // The model request runs asynchronously. Its lists are read from request.extras only after
        // isDone reports it finished.
        AppManager.getInstance().getGrowthPlanModel().getAllPlans(request);
        AppHarness.idleUntil(request::isDone);
        List<String> titles = new ArrayList<>();
        for (Object plan : (List<?>) request.extras.get(key)) {
            // Each entry becomes "id|title", for example "p1|Better habits".
            titles.add(((TaskGroupInfo) plan).getId() + "|" + ((TaskGroupInfo) plan).getTitle());
        }
        return titles;
    }

    private static PlanSetActivity openPlan(Intent intent) {
        return Robolectric.buildActivity(PlanSetActivity.class, intent).setup().get();
    }

    /** The ongoing plan, opened from the plan list as the list opens it. */
    private static PlanSetActivity openOngoingPlan() throws Exception {
        AllPlanActivity all = Robolectric.buildActivity(AllPlanActivity.class).setup().get();
        RecyclerView ongoing = all.findViewById(R.id.activity_set_plan_recycler_list_ongoing);
        // Rows are waited for first, because the plans arrive from the server after the screen is
        // set up.
        AppHarness.idleUntil(() -> !GrowthTestViews.rows(ongoing).isEmpty());
        GrowthTestViews.rows(ongoing).get(0).performClick();
        return openPlan(shadowOf(all).getNextStartedActivity());
    }

    @Test
    public void ongoingPlanIsRenamedAndSavedAgain() throws Exception {
        PlanSetActivity plan = openOngoingPlan();
        RecyclerView rows = plan.findViewById(R.id.rv_task_list);
        // Row 1 is the title row. Tapping it starts ModifyPlanTitleActivity, whose result is
        // handed back directly without running that screen.
        GrowthTestViews.rows(rows).get(1).performClick();
        Intent toTitle = shadowOf(plan).getNextStartedActivity();
        assertEquals(ModifyPlanTitleActivity.class.getName(), toTitle.getComponent().getClassName());
        shadowOf(plan).receiveResult(toTitle, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_TITLE", "Better habits"));
        assertEquals("Better habits", GrowthTestViews.text(GrowthTestViews.rows(rows).get(1), R.id.txt_info_value));

        plan.findViewById(R.id.tv_done).performClick();
        Intent toCertificate = shadowOf(plan).getNextStartedActivity();
        // Flag 1 goes to the certificate when an ongoing plan is saved, while the finished list
        // opens plans with flag 2.
        assertEquals(1, toCertificate.getIntExtra("INTENT_KEY_PLAN_SET_FLAG", -1));
        PlanSetCertificateActivity certificate = Robolectric.buildActivity(PlanSetCertificateActivity.class, toCertificate).setup().get();
        certificate.findViewById(R.id.btn_title_bar_right).performClick();

        AppHarness.idleUntil(() -> {
            try {
                // Keeping id p1 under the new title shows the plan was saved again, not added as a
                // second plan.
                return plansOnServer("ing").toString().equals("[p1|Better habits]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void ongoingPlanIsDeletedAfterConfirmation() throws Exception {
        PlanSetActivity plan = openOngoingPlan();

        List<View> rows = GrowthTestViews.rows((RecyclerView) plan.findViewById(R.id.rv_task_list));
        // The last row of the plan editor is the one that asks to delete the plan.
        rows.get(rows.size() - 1).performClick();
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("Delete this plan?") != null);
        GrowthTestViews.findText(GrowthTestViews.shownDialogWith("Delete this plan?").getWindow().getDecorView(),
                plan.getString(R.string.confirm)).performClick();
        // The editor closes once the deletion is done.
        AppHarness.idleUntil(plan::isFinishing);

        // After the deletion, no plan is left under the ongoing key.
        assertTrue(plansOnServer("ing").isEmpty());
    }
}
