/*
 * Drives the reward list and the reward editor under Robolectric, checking both what the screens
 * show and what the server then lists. openList reaches the list from the growth home's reward
 * count and waits for two rewards; rewardRows drops the list's first cell, a header holding the
 * add button. An editor field is changed by opening its sub-screen with subScreen, filling it in,
 * confirming, and then handing the sub-screen's result back with answer, which requires the
 * sub-screen to be finishing. rewardsOnServer asks the growth plan model for the reward list, so
 * saves and deletes are confirmed against the server rather than only the screen. The last test
 * builds the bean number screen alone to exercise its empty, over-limit, overflowing and zero
 * inputs.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The reward list and the reward editor with its title, bean cost and limit screens. */
@RunWith(RobolectricTestRunner.class)
public class RewardListActivityTest {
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

    /** Reached as the growth home reaches it: the reward count opens the list. */
    private static RewardListActivity openList() throws Exception {
        // The list is opened the way the app opens it, and the started intent is checked to target
        // the list screen.
        GrowthAndRewardActivity home = Robolectric.buildActivity(GrowthAndRewardActivity.class).setup().get();
        home.findViewById(R.id.ll_reward_number).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RewardListActivity.class.getName(), next.getComponent().getClassName());
        RewardListActivity list = Robolectric.buildActivity(RewardListActivity.class, next).setup().get();
        // Two rewards, header excluded, mean the list has loaded.
        AppHarness.idleUntil(() -> rewards(list).size() == 2);
        return list;
    }

    private static List<View> rewardRows(RewardListActivity list) {
        List<View> rows = GrowthTestViews.rows((RecyclerView) list.findViewById(R.id.rv_rewards));
        // Index 0 is the header cell, which the add-reward test taps for its add button; subList
        // returns a view over the remaining rows.
        return rows.subList(1, rows.size());
    }

    /** Each reward as "title|count|cost" (the header cell left out). */
    private static List<String> rewards(RewardListActivity list) {
        List<String> rewards = new ArrayList<>();
        for (View row : rewardRows(list)) {
            rewards.add(GrowthTestViews.text(row, R.id.tv_reward_title) + "|" + GrowthTestViews.text(row, R.id.tv_reward_count_label)
                    + "|" + GrowthTestViews.text(row, R.id.tv_reward_cost));
        }
        return rewards;
    }

    /** The rewards the server lists for the current watch, as "title|cost|limit type|remains|condition". */
    private static List<String> rewardsOnServer() throws Exception {
        // The model answers through this request; the list is read from its extras under "list"
        // only once it is done.
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getGrowthPlanModel().requestRewardList(request);
        AppHarness.idleUntil(request::isDone);
        List<String> rewards = new ArrayList<>();
        for (Object item : (List<?>) request.extras.get("list")) {
            RewardInfo reward = (RewardInfo) item;
            // The limit type and condition are compared as the server returns them, for example
            // "Kite|15|1|5|2" after the add test.
            rewards.add(reward.getTitle() + "|" + reward.getIntegralCost() + "|" + reward.getCountLimitType() + "|"
                    + reward.getCountRemains() + "|" + reward.getExchangeCondition());
        }
        return rewards;
    }

    /**
     * Checks that the tapped row or add button started the editor, then builds the editor from
     * that intent so it sees the reward passed along.
     */
    private static RewardSetActivity openEditor(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(RewardSetActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RewardSetActivity.class, next).setup().get();
    }

    /** Opens the sub-screen a row of the editor starts and hands its answer back. */
    private static <T extends Activity> T subScreen(RewardSetActivity editor, int valueId, Class<T> type) {
        ((View) editor.findViewById(valueId).getParent()).performClick();
        // The click goes to the parent of the value view, the tappable row; the editor starts the
        // sub-screen for a result, so the intent is taken from the for-result record.
        Intent next = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Passing the sub-screen's own intent lets receiveResult match the editor's pending request,
     * and the code and data delivered are the ones the sub-screen set before finishing.
     */
    private static void answer(RewardSetActivity editor, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(editor).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Current text of a TextView as a String, for comparing editor rows.
     */
    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsRewardsWithCountsCostsAndTheWaitingApplications() throws Exception {
        RewardListActivity list = openList();

        // Ice cream has no limit and costs 8; the park trip has 3 exchanges left and costs 20.
        assertEquals("[Ice cream|Unlimited|8, Park trip|3 left|20]", rewards(list).toString());
        // the bar fills with the child's 12 beans
        AppHarness.idleUntil(() -> ((ProgressBar) rewardRows(list).get(1).findViewById(R.id.pb_reward_progress)).getProgress() == 12);
        // The bar's maximum is the reward's cost, so 12 of 20 beans fill it partly.
        assertEquals(20, ((ProgressBar) rewardRows(list).get(1).findViewById(R.id.pb_reward_progress)).getMax());
        // two applications wait for review
        AppHarness.idleUntil(() -> list.findViewById(R.id.iv_reward_review_reddot).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.tv_reward_review_entry).performClick();
        assertEquals(RewardExchangeReviewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addedRewardWithPictureTitleBeansTimesAndLimitIsListed() throws Exception {
        RewardListActivity list = openList();
        // Row 0 here is the header cell that rewardRows skips; its add button opens an empty
        // editor.
        GrowthTestViews.rows((RecyclerView) list.findViewById(R.id.rv_rewards)).get(0).findViewById(R.id.btn_reward_add).performClick();
        RewardSetActivity editor = openEditor(list);
        // A new reward has no delete button, an empty bean count and a save that cannot be tapped
        // yet.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_delete).getVisibility());
        assertFalse(editor.findViewById(R.id.tv_title_confirm).isClickable());
        assertEquals("", shown(editor, R.id.tv_beans_number));

        // a picture from the album, cropped, goes up
        ((View) editor.findViewById(R.id.riv_reward_icon).getParent()).performClick();
        GrowthTestViews.tapListRow(ShadowDialog.getLatestDialog(), "Choose from album");
        Intent toGallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
        File picked = new File(editor.getCacheDir(), "picked.png");
        writePicture(picked);
        shadowOf(editor).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent toCrop = shadowOf(editor).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", toCrop.getAction());
        // "output" is the value of MediaStore.EXTRA_OUTPUT; the cropped file is written there
        // because no crop app runs.
        writePicture(new File(((Uri) toCrop.getParcelableExtra("output")).getPath()));
        shadowOf(editor).receiveResult(toCrop, Activity.RESULT_OK, new Intent());

        // the title, typed on its screen
        SetRewardTitleActivity title = subScreen(editor, R.id.tv_reward_name, SetRewardTitleActivity.class);
        ((EditText) title.findViewById(R.id.reward_title_set_et)).setText("  Kite  ");
        // The typed "  Kite  " comes back as "Kite", so surrounding spaces are trimmed before the
        // title reaches the editor.
        title.findViewById(R.id.rightText).performClick();
        answer(editor, title);
        assertEquals("Kite", shown(editor, R.id.tv_reward_name));

        // the bean cost
        SetRewardBeanNumberActivity beans = subScreen(editor, R.id.tv_beans_number, SetRewardBeanNumberActivity.class);
        // A new reward opens the bean screen with an empty field rather than a number.
        assertEquals("", ((EditText) beans.findViewById(R.id.edt_reward_bean_number)).getText().toString());
        ((EditText) beans.findViewById(R.id.edt_reward_bean_number)).setText("15");
        beans.findViewById(R.id.tv_title_confirm).performClick();
        answer(editor, beans);
        assertEquals("15", shown(editor, R.id.tv_beans_number));

        // five exchanges, from the wheel
        ((View) editor.findViewById(R.id.tv_exchange_times).getParent()).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((WheelView) wheel.findViewById(R.id.dialog_wheel_view)).setCurrentItem(6);
        // Confirming the wheel writes its selection into the times row; item 6 shows as "5".
        wheel.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals("5", shown(editor, R.id.tv_exchange_times));

        // once a week
        RewardExchangeLimitActivity limit = subScreen(editor, R.id.tv_exchange_limit, RewardExchangeLimitActivity.class);
        // The third row of the limit list is "Once a week".
        GrowthTestViews.rows((RecyclerView) limit.findViewById(R.id.recyclerView)).get(2).performClick();
        answer(editor, limit);
        assertEquals("Once a week", shown(editor, R.id.tv_exchange_limit));

        // Saving becomes possible only once the picture and fields are in, so the test polls for
        // it.
        AppHarness.idleUntil(() -> editor.findViewById(R.id.tv_title_confirm).isClickable());
        editor.findViewById(R.id.tv_title_confirm).performClick();
        // The editor finishes after the server accepted the new reward.
        AppHarness.idleUntil(editor::isFinishing);

        AppHarness.idleUntil(() -> rewards(list).size() == 3);
        // The new reward is appended as the third row, with its five exchanges shown as "5 left".
        assertEquals("Kite|5 left|15", rewards(list).get(2));
        assertEquals("Kite|15|1|5|2", rewardsOnServer().get(2));
    }

    @Test
    public void rewardIsEditedThenDeleted() throws Exception {
        RewardListActivity list = openList();
        rewardRows(list).get(1).performClick();
        RewardSetActivity editor = openEditor(list);
        // An existing reward opens with the delete button visible and all fields filled in.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_delete).getVisibility());
        assertEquals("Park trip", shown(editor, R.id.tv_reward_name));
        assertEquals("20", shown(editor, R.id.tv_beans_number));
        assertEquals("3", shown(editor, R.id.tv_exchange_times));
        assertEquals("Once a week", shown(editor, R.id.tv_exchange_limit));

        SetRewardBeanNumberActivity beans = subScreen(editor, R.id.tv_beans_number, SetRewardBeanNumberActivity.class);
        // The bean screen starts from the reward's current cost.
        assertEquals("20", ((EditText) beans.findViewById(R.id.edt_reward_bean_number)).getText().toString());
        ((EditText) beans.findViewById(R.id.edt_reward_bean_number)).setText("25");
        beans.findViewById(R.id.tv_title_confirm).performClick();
        answer(editor, beans);
        editor.findViewById(R.id.tv_title_confirm).performClick();
        AppHarness.idleUntil(editor::isFinishing);
        // Only the cost changes on the server; the limit type, remains and condition stay as they
        // were.
        assertEquals("Park trip|25|1|3|2", rewardsOnServer().get(1));
        AppHarness.idleUntil(() -> rewards(list).get(1).equals("Park trip|3 left|25"));

        rewardRows(list).get(1).performClick();
        RewardSetActivity again = openEditor(list);
        again.findViewById(R.id.btn_delete).performClick();
        // The confirmation names the reward to be deleted.
        Dialog confirm = GrowthTestViews.shownDialogWith("Delete the reward \"Park trip\"?");
        assertNotNull(confirm);
        GrowthTestViews.findText(confirm.getWindow().getDecorView(), "Delete").performClick();
        AppHarness.idleUntil(again::isFinishing);
        AppHarness.idleUntil(() -> rewards(list).size() == 1);
        // After the delete, only Ice cream is left on the server.
        assertEquals("[Ice cream|8|0|0|1]", rewardsOnServer().toString());
    }

    @Test
    public void deletingARewardAlreadyGoneShowsTheErrorAndStays() throws Exception {
        RewardListActivity list = openList();
        rewardRows(list).get(0).performClick();
        RewardSetActivity editor = openEditor(list);
        // removed meanwhile (from another phone)
        TokenRequest gone = new TokenRequest();
        // Deletes the same reward behind the editor's back, using the reward the editor received
        // in its intent.
        AppManager.getInstance().getGrowthPlanModel().deleteReward(gone, (RewardInfo) editor.getIntent().getSerializableExtra("INTENT_KEY_REWARD_INFO"));
        AppHarness.idleUntil(gone::isDone);

        editor.findViewById(R.id.btn_delete).performClick();
        // Deleting again through the screen now fails on the server.
        GrowthTestViews.findText(GrowthTestViews.shownDialogWith("Delete the reward \"Ice cream\"?").getWindow().getDecorView(), "Delete").performClick();
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("Failed to delete the reward") != null);
        // After the failed delete, the editor stays open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void beanCostEmptyOrOutOfRangeIsRefused() throws Exception {
        // Built directly with -1 as the starting count, which leaves the field empty and the
        // confirm button not clickable.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SetRewardBeanNumberActivity.class);
        intent.putExtra("INTENT_KEY_REWARD_BEAN_NUMBER", -1);
        SetRewardBeanNumberActivity beans = Robolectric.buildActivity(SetRewardBeanNumberActivity.class, intent).setup().get();
        EditText field = beans.findViewById(R.id.edt_reward_bean_number);
        View confirm = beans.findViewById(R.id.tv_title_confirm);
        assertFalse(confirm.isClickable());

        // performClick runs the click listener even on a view that is not clickable, so the
        // empty-field check is reached.
        confirm.performClick();
        assertNotNull(GrowthTestViews.shownDialogWith("Please enter the number of beans"));
        closeLatestDialog();

        // 30001 is over the limit the screen enforces; typing any text makes confirm clickable.
        field.setText("30001");
        assertTrue(confirm.isClickable());
        confirm.performClick();
        assertNotNull(GrowthTestViews.shownDialogWith("The number of beans is over the limit"));
        closeLatestDialog();

        // 99999999999 is beyond Integer.MAX_VALUE (2147483647) and must give the same over-limit
        // message rather than an error.
        field.setText("99999999999");
        confirm.performClick();
        assertNotNull(GrowthTestViews.shownDialogWith("The number of beans is over the limit"));
        closeLatestDialog();
        assertFalse(beans.isFinishing());

        // 0 asks first
        field.setText("0");
        // Zero is allowed, but only after a confirmation; the screen finishes only once Confirm is
        // tapped.
        confirm.performClick();
        Dialog zero = GrowthTestViews.shownDialogWith("This reward costs 0 beans. Create it anyway?");
        assertNotNull(zero);
        assertFalse(beans.isFinishing());
        GrowthTestViews.findText(zero.getWindow().getDecorView(), "Confirm").performClick();
        assertTrue(beans.isFinishing());
        // The -1 default would show if the result lacked the extra, so 0 proves the zero was
        // returned.
        assertEquals(0, shadowOf(beans).getResultIntent().getIntExtra("INTENT_KEY_REWARD_BEAN_NUMBER", -1));
    }

    /** Dismisses the dialog shown; the screen then lets its next dialog show. */
    private static void closeLatestDialog() {
        // Idling the main looper afterwards runs whatever the dismissal posted before the next
        // input is tried.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static void writePicture(File file) throws Exception {
        // Writes a 90 by 51 ARGB bitmap as PNG; the quality argument has no effect for lossless
        // PNG, and try-with-resources closes the stream.
        Bitmap bitmap = Bitmap.createBitmap(90, 51, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
