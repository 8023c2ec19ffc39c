/*
 * Exercises the child-profile screen and its editors under Robolectric, against the server that
 * setUp starts and logs into. Most tests open the profile and click a row by its title. They take
 * the editor the profile started for result with request code 14, fill it in and press save.
 * returnResult then hands the editor's result intent back to the profile. Each test checks the row
 * texts, the model's current watch and, through fetchServerWatch, the watch as a fresh list poll
 * reports it. The height, weight, birth and missing-watch tests build their editors directly from
 * an intent carrying modify type 1 and the current watch. The last two tests check that a refused
 * save leaves the editor open.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.GradeLevel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyBirthActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyNicknameActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifySexActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyWeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ShortNumberExplainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The child profile: its rows from the current watch, and each editor saving to the server and back. */
@RunWith(RobolectricTestRunner.class)
public class WatchInfoActivityTest {
    /**
     * Returned by AppHarness.startApp and stopped after each test.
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
     * Opens the profile with no extras. It waits until the rows contain Tom, the current watch's
     * name, because the rows may fill in only after the looper runs.
     */
    private WatchInfoActivity openWatchInfo() throws InterruptedException {
        // AboutWatchActivity starts it with no extras: it shows the current watch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchInfoActivity.class);
        final WatchInfoActivity activity = Robolectric.buildActivity(WatchInfoActivity.class, intent).setup().get();
        AppHarness.idleUntil(() -> rowTexts(activity).contains("Tom"));
        return activity;
    }

    private static List<String> rowTexts(Activity activity) {
        // Measuring into a tall 4000-pixel box makes the RecyclerView lay out every profile row at
        // once. Rows that would sit below a phone-sized screen are then read too.
        RecyclerView list = activity.findViewById(R.id.rv_watch_info);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    /**
     * A depth-first walk that adds the text of each TextView under view, in child order; other
     * leaf views add nothing. EditText extends TextView, so the contents of input fields are
     * collected as well.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void clickRow(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.rv_watch_info);
        // Called only for its side effect. The measure and layout it performs give the list child
        // views before they are searched.
        rowTexts(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a title_text_view are skipped by the null check instead of failing the
            // search.
            TextView titleView = list.getChildAt(i).findViewById(R.id.title_text_view);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Throwing AssertionError turns a missing row into a test failure that names the title.
        throw new AssertionError("no row " + title);
    }

    /** The editor WatchInfoActivity started for request 14, created from that very intent. */
    private <T extends Activity> T startedEditor(WatchInfoActivity from, Class<T> type) {
        // Takes the next start-for-result record. The request code must be 14 and the component
        // must be the expected editor class, or the test fails before the editor is built.
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(14, forResult.requestCode);
        Intent started = forResult.intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup drives the editor through create, start and resume with the profile's own intent,
        // so it sees the same extras the profile packed.
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        return controller.get();
    }

    /**
     * Waits for the editor to finish, requires RESULT_OK and replays its result intent into the
     * profile. receiveResult finds the pending request by comparing intents as filterEquals does,
     * which ignores extras. A plain intent naming the editor's class therefore matches the one the
     * profile started.
     */
    private static void returnResult(WatchInfoActivity to, Activity editor) throws InterruptedException {
        AppHarness.idleUntil(editor::isFinishing);
        Intent data = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(to).receiveResult(new Intent(to, editor.getClass()), Activity.RESULT_OK, data);
    }

    @Test
    public void showsTheCurrentWatchsProfile() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();

        // Tom, the male label, 2016-05-01 and 3 are the values the current watch w2001 holds after
        // login. The other tests also rely on Tom as the starting name.
        List<String> texts = rowTexts(activity);
        assertTrue(texts.contains("Tom"));
        assertTrue(texts.contains(activity.getString(R.string.sex_man)));
        assertTrue(texts.contains("2016-05-01"));
        assertTrue(texts.contains("3"));
    }

    @Test
    public void nicknameIsSavedToTheServerAndShownBack() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_nickname));
        ModifyNicknameActivity editor = startedEditor(activity, ModifyNicknameActivity.class);

        ((EditText) editor.findViewById(R.id.et_nickname)).setText("Tommy");
        // tv_right is the save action in these editors. After saving, the profile rows, the
        // model's current watch and the server must all show Tommy.
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        // rowTexts lays the list out again, so this check sees the rows as they stand after the
        // result was delivered.
        assertTrue(rowTexts(activity).contains("Tommy"));
        assertEquals("Tommy", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getName());
        assertEquals("Tommy", fetchServerWatch("w2001").getName());
    }

    @Test
    public void anEditMadeElsewhereIsShown() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        // Makes the same kind of edit directly through the model, and no result is delivered to
        // the open profile. The test passes only if the profile refreshes from the model on its
        // own.
        WatchInfo edited = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        edited.setName("Tommy");
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, edited);
        AppHarness.idleUntil(request::isDone);

        assertTrue(rowTexts(activity).contains("Tommy"));
    }

    @Test
    public void sexIsSavedToTheServerAndShownBack() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_gender));
        ModifySexActivity editor = startedEditor(activity, ModifySexActivity.class);

        // Picking tv_sex_girl and saving must store Sex.Woman on the server and show the woman
        // label in the profile.
        editor.findViewById(R.id.tv_sex_girl).performClick();
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        assertTrue(rowTexts(activity).contains(activity.getString(R.string.sex_woman)));
        assertEquals(Sex.Woman, fetchServerWatch("w2001").getSex());
    }

    @Test
    public void classNumberIsSavedToTheServerAndShownBack() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_class));
        ModifyClassNumberActivity editor = startedEditor(activity, ModifyClassNumberActivity.class);

        ((EditText) editor.findViewById(R.id.et_class_number)).setText("5B");
        // The class number is free text, so 5B must come back unchanged from both the rows and the
        // server.
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        assertTrue(rowTexts(activity).contains("5B"));
        assertEquals("5B", fetchServerWatch("w2001").getClassNumber());
    }

    @Test
    public void headImageChosenFromTheBuiltInOnesIsSavedToTheServer() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        RecyclerView rows = activity.findViewById(R.id.rv_watch_info);
        // The head image row is clicked by position, child 0, instead of by title.
        rows.getChildAt(0).performClick();
        ModifyHeadImageActivity editor = startedEditor(activity, ModifyHeadImageActivity.class);

        RecyclerView grid = editor.findViewById(R.id.rv_head_image_grid);
        // A 1080 by 3000 box lays out the built-in image grid so that child 2 exists to be
        // clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 3000);
        grid.getChildAt(2).performClick();
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        // Grid position 2 must map to DefaultHeadImages.childFaceUrls[2], both on the server and
        // in the model.
        assertEquals(DefaultHeadImages.childFaceUrls[2], fetchServerWatch("w2001").getHeadImageUrl());
        assertEquals(DefaultHeadImages.childFaceUrls[2],
                AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getHeadImageUrl());
    }

    @Test
    public void gradeIsSavedToTheServerAndShownBack() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_grade));
        ModifyGradeLevelActivity editor = startedEditor(activity, ModifyGradeLevelActivity.class);

        RecyclerView levels = editor.findViewById(R.id.rv_level);
        // The level list is laid out 6000 pixels tall so that every grade label is present. The
        // loop below clicks each row whose short label equals the fifth-grade text.
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        levels.layout(0, 0, 1080, 6000);
        String fifth = editor.getString(R.string.fifth_grade_of_primary_short);
        for (int i = 0; i < levels.getChildCount(); i++) {
            TextView label = levels.getChildAt(i).findViewById(R.id.tv_grade_level);
            if (fifth.equals(label.getText().toString())) {
                levels.getChildAt(i).performClick();
            }
        }
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        assertTrue(rowTexts(activity).contains(fifth));
        // The shown short label and the stored GradeLevel.FifthGradeOfPrimary must agree.
        assertEquals(GradeLevel.FifthGradeOfPrimary, fetchServerWatch("w2001").getGradeLevel());
    }

    @Test
    public void watchPhoneNumbersAreSavedToTheServer() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_watch_phone));
        ModifyWatchPhoneNumberActivity editor = startedEditor(activity, ModifyWatchPhoneNumberActivity.class);

        ((EditText) editor.findViewById(R.id.et_watch_number)).setText("13900139555");
        ((EditText) editor.findViewById(R.id.et_short_watch_number)).setText("6655");
        // One editor saves both the full number and the short number, and both are read back from
        // a single server poll.
        editor.findViewById(R.id.tv_right).performClick();
        returnResult(activity, editor);

        WatchInfo saved = fetchServerWatch("w2001");
        assertEquals("13900139555", saved.getWatchPhoneNum());
        assertEquals("6655", saved.getShortPhoneNum());
    }

    @Test
    public void phoneEditorExplainsShortNumbers() throws InterruptedException {
        WatchInfoActivity activity = openWatchInfo();
        clickRow(activity, activity.getString(R.string.watch_info_watch_phone));
        ModifyWatchPhoneNumberActivity editor = startedEditor(activity, ModifyWatchPhoneNumberActivity.class);
        // the icon beside the short number field
        ((ViewGroup) editor.findViewById(R.id.et_short_watch_number).getParent()).getChildAt(1).performClick();
        // The explanation screen must be started by the editor, not by the profile.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShortNumberExplainActivity.class.getName(), started.getComponent().getClassName());

        ShortNumberExplainActivity explain = Robolectric.buildActivity(ShortNumberExplainActivity.class, started).setup().get();
        assertEquals(explain.getString(R.string.short_number_explain_title), ((TextView) explain.findViewById(R.id.tv_title)).getText().toString());
        List<String> texts = new ArrayList<>();
        // collect walks the whole decor view, so the explanation text is found wherever the layout
        // places it.
        collect(explain.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(explain.getString(R.string.short_number_explain_text)));
    }

    @Test
    public void heightAndWeightEditorsSaveToTheServer() throws InterruptedException {
        // Builds the height editor directly, with modify type 1 and the current watch as extras.
        // It waits for the editor to finish instead of passing a result back to a profile.
        WatchInfo watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyHeightActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        intent.putExtra("INTENT_KEY_WATCH_INFO", watch);
        ModifyHeightActivity height = Robolectric.buildActivity(ModifyHeightActivity.class, intent).setup().get();
        ((EditText) height.findViewById(R.id.et_height)).setText("131");
        height.findViewById(R.id.tv_right).performClick();
        // The weight editor is opened only after the height editor has finished.
        AppHarness.idleUntil(height::isFinishing);

        intent = new Intent(RuntimeEnvironment.getApplication(), ModifyWeightActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        // The weight editor gets the model's current watch read again, not the watch object
        // fetched before the height save.
        intent.putExtra("INTENT_KEY_WATCH_INFO", AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
        ModifyWeightActivity weight = Robolectric.buildActivity(ModifyWeightActivity.class, intent).setup().get();
        ((EditText) weight.findViewById(R.id.et_weight)).setText("27");
        weight.findViewById(R.id.tv_right).performClick();
        AppHarness.idleUntil(weight::isFinishing);

        // Both values come back as strings from one fresh list poll.
        WatchInfo saved = fetchServerWatch("w2001");
        assertEquals("131", saved.getHeight());
        assertEquals("27", saved.getWeight());
    }

    @Test
    public void birthdayChosenOnTheWheelsIsSavedToTheServer() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyBirthActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        intent.putExtra("INTENT_KEY_WATCH_INFO", AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
        ModifyBirthActivity birth = Robolectric.buildActivity(ModifyBirthActivity.class, intent).setup().get();
        // year index 115 is 2015; month index 2 is March; day index 9 is the 10th
        ((WheelView) birth.findViewById(R.id.birth_year)).setCurrentItem(115);
        ((WheelView) birth.findViewById(R.id.birth_month)).setCurrentItem(2);
        ((WheelView) birth.findViewById(R.id.birth_day)).setCurrentItem(9);
        // This editor saves through action_menu_text, not tv_right.
        birth.findViewById(R.id.action_menu_text).performClick();
        AppHarness.idleUntil(birth::isFinishing);

        // The three wheel positions must combine into the date string 2015-03-10 on the server, in
        // the same form as the 2016-05-01 shown at login.
        assertEquals("2015-03-10", fetchServerWatch("w2001").getBirth());
    }

    @Test
    public void weightOutOfRangeIsRefusedWithoutSaving() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyWeightActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        intent.putExtra("INTENT_KEY_WATCH_INFO", AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
        ModifyWeightActivity weight = Robolectric.buildActivity(ModifyWeightActivity.class, intent).setup().get();

        ((EditText) weight.findViewById(R.id.et_weight)).setText("400");
        // A weight of 400 is refused before any idling. The dialog is checked at once and the
        // editor stays open.
        weight.findViewById(R.id.tv_right).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(weight.isFinishing());
        // 22 is the weight the current watch holds after login, so an unchanged value shows
        // nothing was saved.
        assertEquals("22", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getWeight());
    }

    @Test
    public void aWatchTheServerNoLongerHasIsRefusedAndTheEditorStaysOpen() throws InterruptedException {
        WatchInfo gone = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // The editor is handed a watch whose id is w9999, which the test name says the server no
        // longer has.
        gone.setId("w9999");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyNicknameActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        intent.putExtra("INTENT_KEY_WATCH_INFO", gone);
        ModifyNicknameActivity editor = Robolectric.buildActivity(ModifyNicknameActivity.class, intent).setup().get();
        // Records whichever dialog is latest now, so the wait below ends only on a newer one.
        Dialog before = ShadowDialog.getLatestDialog();

        ((EditText) editor.findViewById(R.id.et_nickname)).setText("Ghost");
        editor.findViewById(R.id.tv_right).performClick();
        // Skips any dialog named LoadingDialog, so a progress dialog cannot end the wait before
        // the refusal appears.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !isLoading(ShadowDialog.getLatestDialog()));

        assertFalse(editor.isFinishing());
        // The model's current watch is still named Tom, so the refused save changed nothing.
        assertEquals("Tom", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getName());
    }

    /**
     * Compares by simple class name, so any class called LoadingDialog matches, whatever its
     * package.
     */
    private static boolean isLoading(Dialog dialog) {
        return dialog.getClass().getSimpleName().equals("LoadingDialog");
    }

    /** The watch as the server now lists it. */
    private static WatchInfo fetchServerWatch(String watchId) throws InterruptedException {
        // Polls the whole watch list, then reads one watch from the model. The result reflects
        // what the server returned on that poll, and it is null when the id is absent.
        com.obsalin.watch2.Iflytek.Framework.TokenRequest request = new com.obsalin.watch2.Iflytek.Framework.TokenRequest();
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
        AppHarness.idleUntil(request::isDone);
        return AppManager.getInstance().getWatchManagerModel().getWatch(watchId);
    }
}
