/*
 * Drives the growth-plan creation flow from the template screen through the plan screen and
 * certificate screen under Robolectric, then checks that the plan reached the server. Each test
 * starts the app with a server, logs in and sets the front-stage preference first, and stops that
 * server afterwards. Screens are chained by taking the next intent the current activity started
 * from its shadow and building the target activity from that intent. The tests poll with
 * AppHarness.idleUntil wherever a screen or the server answers asynchronously, and read the
 * server's plans back through the growth plan model.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlanSetCreateNewPlanActivityTest {
    /**
     * Returned by AppHarness.startApp in setUp and stopped in tearDown after every test.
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

    /**
     * Collects the R.id.title text of each row of the given list in row order; the tests use it
     * both to wait for loading and to compare template titles.
     */
    private static List<String> cells(PlanSetCreateNewPlanActivity activity, int listId) {
        List<String> titles = new ArrayList<>();
        for (View cell : GrowthTestViews.rows((RecyclerView) activity.findViewById(listId))) {
            titles.add(GrowthTestViews.text(cell, R.id.title));
        }
        return titles;
    }

    /**
     * Builds the template screen through setup and polls until the system list has 3 rows and the
     * custom list 2, so the clicks on rows 0 and 1 later hit loaded rows.
     */
    private static PlanSetCreateNewPlanActivity openTemplates() throws Exception {
        PlanSetCreateNewPlanActivity activity = Robolectric.buildActivity(PlanSetCreateNewPlanActivity.class).setup().get();
        AppHarness.idleUntil(() -> cells(activity, R.id.list_system).size() == 3 && cells(activity, R.id.list_custom).size() == 2);
        return activity;
    }

    /** The plans the server lists for the current watch: ongoing ("ing") or finished. */
    private static List<String> plansOnServer(String key) throws Exception {
        // The model answers through this request; its extras are read only after isDone, since the
        // plan lists arrive asynchronously.
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getGrowthPlanModel().getAllPlans(request);
        AppHarness.idleUntil(request::isDone);
        List<String> titles = new ArrayList<>();
        for (Object plan : (List<?>) request.extras.get(key)) {
            // Each plan becomes "title|beginDate", so one contains check matches both the plan and
            // the day it starts.
            titles.add(((TaskGroupInfo) plan).getTitle() + "|" + ((TaskGroupInfo) plan).getBeginDate());
        }
        return titles;
    }

    /**
     * Builds the plan screen from the intent the template screen started, carrying whatever extras
     * that screen put in.
     */
    private static PlanSetActivity openPlan(Intent intent) {
        return Robolectric.buildActivity(PlanSetActivity.class, intent).setup().get();
    }

    @Test
    public void planFromOwnFinishedPlanStartsTodayAndIsSubmitted() throws Exception {
        PlanSetCreateNewPlanActivity templates = openTemplates();
        assertEquals("[Early bird, Reading time, Custom]", cells(templates, R.id.list_system).toString());
        assertEquals("Summer reading", cells(templates, R.id.list_custom).get(1));

        // Row 1 of the custom list is "Summer reading", as checked just above.
        GrowthTestViews.rows((RecyclerView) templates.findViewById(R.id.list_custom)).get(1).performClick();
        Intent toPlan = shadowOf(templates).getNextStartedActivity();
        PlanSetActivity plan = openPlan(toPlan);
        // A plan copied from a finished own plan can go on at once, unlike the system template in
        // the next test, whose done button stays unclickable until a period is chosen.
        assertTrue(plan.findViewById(R.id.tv_done).isClickable());

        plan.findViewById(R.id.tv_done).performClick();
        Intent toCertificate = shadowOf(plan).getNextStartedActivity();
        // Done leads to the certificate screen rather than submitting; only that screen's title
        // bar button sends the plan.
        assertEquals(PlanSetCertificateActivity.class.getName(), toCertificate.getComponent().getClassName());
        PlanSetCertificateActivity certificate = Robolectric.buildActivity(PlanSetCertificateActivity.class, toCertificate).setup().get();
        certificate.findViewById(R.id.btn_title_bar_right).performClick();

        // LocalDate.toString gives ISO year-month-day, so the match only succeeds if the server
        // reports the begin date in that same form and the plan was moved to start today.
        String today = LocalDate.now().toString();
        // plansOnServer throws a checked exception; it is wrapped in a RuntimeException so it can
        // surface from inside the polled condition.
        AppHarness.idleUntil(() -> {
            try {
                return plansOnServer("ing").contains("Summer reading|" + today);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void planFromSystemTemplateGetsAPeriodAndAPictureAndIsSubmitted() throws Exception {
        PlanSetCreateNewPlanActivity templates = openTemplates();
        // Row 0 of the system list is "Early bird".
        GrowthTestViews.rows((RecyclerView) templates.findViewById(R.id.list_system)).get(0).performClick();
        PlanSetActivity plan = openPlan(shadowOf(templates).getNextStartedActivity());
        // no period yet: the plan cannot go on
        assertFalse(plan.findViewById(R.id.tv_done).isClickable());

        RecyclerView rows = plan.findViewById(R.id.rv_task_list);
        // The third row of the plan's task list opens the period screen.
        GrowthTestViews.rows(rows).get(2).performClick();
        Intent toPeriod = shadowOf(plan).getNextStartedActivity();
        assertEquals(GrowthPlanModifyPeriodActivity.class.getName(), toPeriod.getComponent().getClassName());
        // The period runs from tomorrow (today + 1) to today + 14, so the test can tell the chosen
        // begin date apart from today.
        String begin = LocalDate.now().plusDays(1).toString();
        String end = LocalDate.now().plusDays(14).toString();
        // Plays the period screen's answer back to the plan screen as RESULT_OK with both dates
        // under the extra keys the plan screen reads.
        shadowOf(plan).receiveResult(toPeriod, Activity.RESULT_OK, new Intent()
                .putExtra("INTENT_KEY_PLAN_START_DATE", begin).putExtra("INTENT_KEY_PLAN_END_DATE", end));

        assertTrue(plan.findViewById(R.id.tv_done).isClickable());
        plan.findViewById(R.id.tv_done).performClick();
        Intent toCertificate = shadowOf(plan).getNextStartedActivity();
        // The plan goes to the certificate screen serialized in the intent; its first task must
        // carry the begin and end dates from the period answer.
        TaskGroupInfo sent = (TaskGroupInfo) toCertificate.getSerializableExtra("INTENT_KEY_TASK_GROUP_INFO");
        assertEquals("Early bird", sent.getTitle());
        TaskInfo task = sent.getTaskInfoList().get(0);
        assertEquals(begin + "|" + end, task.getBeginDate() + "|" + task.getEndDate());

        // the certificate screen: no picture yet, so nothing can be submitted
        PlanSetCertificateActivity certificate = Robolectric.buildActivity(PlanSetCertificateActivity.class, toCertificate).setup().get();
        assertEquals("", sent.getIcon());
        assertFalse(certificate.findViewById(R.id.btn_title_bar_right).isClickable());

        // a picture from the gallery, cropped, goes up and becomes the plan's picture
        certificate.findViewById(R.id.certificate_image).performClick();
        // The picture sheet's gallery row starts an ACTION_PICK intent.
        GrowthTestViews.tapListRow(ShadowDialog.getLatestDialog(), "Select picture");
        Intent toGallery = shadowOf(certificate).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
        // A real PNG is written to the cache directory so the Uri handed back to the screen points
        // at a readable file.
        File picked = new File(certificate.getCacheDir(), "picked.png");
        writePicture(picked);
        shadowOf(certificate).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent toCrop = shadowOf(certificate).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", toCrop.getAction());
        // The crop intent names its output file in MediaStore.EXTRA_OUTPUT; since no crop app
        // runs, the test writes the picture there and answers OK with an empty intent.
        writePicture(new File(((Uri) toCrop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(certificate).receiveResult(toCrop, Activity.RESULT_OK, new Intent());
        // The picture upload completes asynchronously, and submitting becomes possible only after
        // it.
        AppHarness.idleUntil(() -> certificate.findViewById(R.id.btn_title_bar_right).isClickable());

        certificate.findViewById(R.id.btn_title_bar_right).performClick();
        AppHarness.idleUntil(() -> {
            try {
                // The submitted plan must be listed as ongoing with tomorrow's begin date from the
                // period answer.
                return plansOnServer("ing").contains("Early bird|" + begin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Writes a 90 by 51 ARGB bitmap as PNG; the quality argument has no effect for lossless PNG,
     * and try-with-resources closes the stream.
     */
    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(90, 51, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
