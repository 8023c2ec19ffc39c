/*
 * Drives the class-time screens against the app started for each test: the list of periods, the
 * editor with its title, time and day screens, and the options screen. A test opens the list from
 * the main screen, then opens editors or child screens. Each child screen that returns a result is
 * either built and run for real, through child and giveBack, or answered straight away with a
 * prepared result, through answerRow. Every save or delete is confirmed by reading the periods or
 * options back from the server, and the watch is switched to w2002 where an empty list is needed.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Class time: the list, switching a period, adding, editing and deleting one, the options. */
@RunWith(RobolectricTestRunner.class)
public class ClassTimeActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // The skin is loaded before any screen opens, so the screens start with it in place.
        WatchConfigTests.loadSkin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String range(long begin, long end) {
        // Begin and end are seconds, so both are multiplied by 1000 into milliseconds for Date,
        // then formatted with the same pattern the app uses for class times.
        return ClassTimeInfo.CLASSTIME_SDF.format(new Date(begin * 1000)) + "-"
                + ClassTimeInfo.CLASSTIME_SDF.format(new Date(end * 1000));
    }

    private static ClassTimeActivity openList() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is called directly with a null view, so the result is the same whichever row
        // it was tied to.
        main.onClassTimeClicked(null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassTimeActivity.class.getName(), started.getComponent().getClassName());
        ClassTimeActivity activity = Robolectric.buildActivity(ClassTimeActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.rc_list);
        // The wait ends when both periods of the current watch are on screen; the tests below rely
        // on those two rows.
        AppHarness.idleUntil(() -> list.getChildCount() == 2);
        return activity;
    }

    /** The screen the activity asked for with a result, started from its intent. */
    private static <T extends Activity> T child(ShadowActivity.IntentForResult started, Class<T> type, int requestCode) {
        // The target class and the request code are both checked before the child is built with
        // the intent the parent sent.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished child's result back to the screen that asked for it. */
    private static void giveBack(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        // The child must already have finished, since its result code and intent are only read
        // after that.
        assertTrue(child.isFinishing());
        // The result goes back under the intent that started the child, as onActivityResult would
        // receive it.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the editor row holding this view and answers the screen it opens with data. */
    private static void answerRow(Activity editor, int viewInRow, Intent data) {
        ((View) editor.findViewById(viewInRow).getParent()).performClick();
        // The child screen is never built: the request is answered at once with RESULT_OK and the
        // given data, which leaves only the editor's handling to test.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog and confirmed with its positive button, as a user would
        // confirm it.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ClassTimeSetActivity openEditor(String classTimeId) {
        // Real period ids open an existing one; "-1" opens the editor for a new period, as the add
        // test shows.
        Intent intent = new Intent().putExtra("INTENT_KEY_CLASSTIME_ID", classTimeId);
        return Robolectric.buildActivity(ClassTimeSetActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsPeriodsAndSwitchesOneOff() throws Exception {
        ClassTimeActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.rc_list);
        View morning = WatchConfigTests.rowWithText(list, "Morning classes");
        assertNotNull(morning);
        assertNotNull(WatchConfigTests.findText(morning, range(115200, 129600)));
        View morningSwitch = morning.findViewById(R.id.image_view_container_switch);
        // A selected switch means the period is on; the Morning period starts on and the Afternoon
        // one off.
        assertTrue(morningSwitch.isSelected());
        assertFalse(WatchConfigTests.rowWithText(list, "Afternoon").findViewById(R.id.image_view_container_switch).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        morningSwitch.performClick();
        AppHarness.idleUntil(() -> !WatchConfigTests.rowWithText(list, "Morning classes")
                .findViewById(R.id.image_view_container_switch).isSelected());
        // Turning Morning off has to be saved on the server with status 0.
        assertEquals(0, WatchConfigTests.find(WatchConfigTests.serverClassTimes(), "Morning classes").getStatus());
    }

    @Test
    public void periodIsAddedWithTitleTimeDaysAndMode() throws Exception {
        ClassTimeActivity list = openList();
        list.findViewById(R.id.tv_add_class_time).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("-1", started.getStringExtra("INTENT_KEY_CLASSTIME_ID"));
        ClassTimeSetActivity editor = Robolectric.buildActivity(ClassTimeSetActivity.class, started).setup().get();
        // A new period has no delete button.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_classtime_delete).getVisibility());

        ((View) editor.findViewById(R.id.tv_classtime_title).getParent()).performClick();
        ShadowActivity.IntentForResult titleStarted = shadowOf(editor).getNextStartedActivityForResult();
        // The title screen is started with request code 8, and the time screen below with 7.
        ClassTimeSetTitleActivity titleScreen = child(titleStarted, ClassTimeSetTitleActivity.class, 8);
        ((EditText) titleScreen.findViewById(R.id.et_classtime_title)).setText(" Weekend club ");
        titleScreen.findViewById(R.id.tv_classtime_title_save).performClick();
        giveBack(editor, titleStarted, titleScreen);
        // The spaces around the typed title are trimmed before it returns to the editor.
        assertEquals("Weekend club", ((TextView) editor.findViewById(R.id.tv_classtime_title)).getText().toString());

        ((View) editor.findViewById(R.id.tv_classtime_time).getParent()).performClick();
        ShadowActivity.IntentForResult timeStarted = shadowOf(editor).getNextStartedActivityForResult();
        ClassTimeSetTimeActivity timeScreen = child(timeStarted, ClassTimeSetTimeActivity.class, 7);
        pickTime(timeScreen.findViewById(R.id.tv_classtime_begin), 9, 30);
        pickTime(timeScreen.findViewById(R.id.tv_classtime_end), 11, 0);
        timeScreen.findViewById(R.id.tv_classtime_time_save).performClick();
        giveBack(editor, timeStarted, timeScreen);
        assertEquals("09:30-11:00", ((TextView) editor.findViewById(R.id.tv_classtime_time)).getText().toString());

        // the shared day picker answers with the chosen day numbers
        Intent days = new Intent().putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(7, 6)));
        answerRow(editor, R.id.tv_classtime_repeat, days);
        // Only the presence of the repeat label is checked, not its wording.
        assertTrue(((TextView) editor.findViewById(R.id.tv_classtime_repeat)).getText().length() > 0);

        ((View) editor.findViewById(R.id.cb_watch_mute).getParent()).performClick();
        // The title-bar view acts as the editor's save button here.
        editor.findViewById(R.id.tv_title).performClick();
        AppHarness.idleUntil(editor::isFinishing);

        ClassTimeInfo added = WatchConfigTests.find(WatchConfigTests.serverClassTimes(), "Weekend club");
        assertNotNull(added);
        // The days 7 and 6 are stored in ascending order as "6,7".
        assertEquals("6,7", added.getWeek());
        // Ticking the mute row gives forbid mode 1, and a new period is saved switched on, with
        // status 1.
        assertEquals(1, added.getForbidMode());
        assertEquals(1, added.getStatus());
        assertEquals("09:30-11:00", range(added.getBeginTime(), added.getEndTime()));
        RecyclerView rows = list.findViewById(R.id.rc_list);
        // The list still open behind the editor grows to three rows without being reopened.
        AppHarness.idleUntil(() -> rows.getChildCount() == 3);
    }

    @Test
    public void periodIsEditedAndDeleted() throws Exception {
        openList();
        ClassTimeSetActivity editor = openEditor("t4002");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_classtime_delete).getVisibility());
        // t4002 is the Afternoon period, and its mute box starts ticked.
        assertTrue(((CheckBox) editor.findViewById(R.id.cb_watch_mute)).isChecked());
        ((View) editor.findViewById(R.id.cb_watch_disabled).getParent()).performClick();
        editor.findViewById(R.id.tv_title).performClick();
        AppHarness.idleUntil(editor::isFinishing);
        // Ticking the disabled row instead changes its forbid mode to 0 on the server.
        assertEquals(0, WatchConfigTests.find(WatchConfigTests.serverClassTimes(), "Afternoon").getForbidMode());

        ClassTimeSetActivity again = openEditor("t4002");
        again.findViewById(R.id.btn_classtime_delete).performClick();
        AppHarness.idleUntil(again::isFinishing);
        assertNull(WatchConfigTests.find(WatchConfigTests.serverClassTimes(), "Afternoon"));
        // After the delete, the app's own list holds only the Morning period.
        assertEquals(1, AppManager.getInstance().getWatchConfigModel().getClassTimeList().size());
    }

    @Test
    public void badTitleOrRangeIsRefusedAndNothingIsSent() throws Exception {
        openList();
        ClassTimeSetActivity editor = openEditor("t4001");
        // "Thirteen char" is 13 characters long, one more than the editor accepts as a title.
        answerRow(editor, R.id.tv_classtime_title, new Intent().putExtra("INTENT_KEY_CLASSTIME_TITLE", "Thirteen char"));
        editor.findViewById(R.id.tv_title).performClick();
        // The check happens at once on save: an error dialog shows and the editor stays open.
        assertTrue(WatchConfigTests.errorDialogShowing());
        assertFalse(editor.isFinishing());
        WatchConfigTests.dismissDialog();

        answerRow(editor, R.id.tv_classtime_title, new Intent().putExtra("INTENT_KEY_CLASSTIME_TITLE", ""));
        editor.findViewById(R.id.tv_title).performClick();
        assertTrue(WatchConfigTests.errorDialogShowing());
        WatchConfigTests.dismissDialog();
        // Neither bad title reaches the server, so Morning keeps its name there.
        assertNotNull(WatchConfigTests.find(WatchConfigTests.serverClassTimes(), "Morning classes"));

        // The begin time comes after the end time, so saving has to be refused on the time screen
        // itself.
        Intent range = new Intent().putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 129600L).putExtra("INTENT_KEY_CALSSTIME_ENDTIME", 115200L);
        ClassTimeSetTimeActivity timeScreen = Robolectric.buildActivity(ClassTimeSetTimeActivity.class, range).setup().get();
        timeScreen.findViewById(R.id.tv_classtime_time_save).performClick();
        assertTrue(WatchConfigTests.errorDialogShowing());
        assertFalse(timeScreen.isFinishing());
    }

    @Test
    public void watchWithoutPeriodsShowsEmptyAndOfflineSaveIsRefused() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // The list opens directly, without going through the main screen, for watch w2002, which
        // has no periods.
        ClassTimeActivity list = Robolectric.buildActivity(ClassTimeActivity.class).setup().get();
        AppHarness.idleUntil(() -> list.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        ClassTimeSetActivity editor = openEditor("-1");
        answerRow(editor, R.id.tv_classtime_title, new Intent().putExtra("INTENT_KEY_CLASSTIME_TITLE", "Maths"));
        editor.findViewById(R.id.tv_title).performClick();
        // Unlike the title checks above, the error here comes after the save has been attempted,
        // so the dialog is waited for rather than checked at once.
        AppHarness.idleUntil(WatchConfigTests::errorDialogShowing);
        assertFalse(editor.isFinishing());
        // The refused save leaves the server with no periods for this watch.
        assertTrue(WatchConfigTests.serverClassTimes().isEmpty());
    }

    @Test
    public void optionsAreShownAndSaved() throws Exception {
        ClassTimeActivity list = openList();
        // On the list screen, the title-bar view is the way into the options.
        TextView optionsEntry = list.findViewById(R.id.tv_title);
        assertEquals(View.VISIBLE, optionsEntry.getVisibility());
        optionsEntry.performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        ClassTimeOptionSetActivity options = Robolectric.buildActivity(ClassTimeOptionSetActivity.class, started).setup().get();
        View emergency = options.findViewById(R.id.iv_classtime_option_emergencycall_check);
        View holiday = options.findViewById(R.id.iv_classtime_option_holiday_check);
        // The emergency option is selected once the saved options have loaded; holiday is not.
        AppHarness.idleUntil(emergency::isSelected);
        assertFalse(holiday.isSelected());
        assertEquals("SOS calls still go through in class",
                ((TextView) options.findViewById(R.id.tv_classtime_emergencycall_label)).getText().toString());

        holiday.performClick();
        // Both options are flipped: emergency off and holiday on, read back below as 0 and 1.
        emergency.performClick();
        options.findViewById(R.id.tv_title).performClick();
        AppHarness.idleUntil(options::isFinishing);
        JSONObject option = WatchConfigTests.serverConfig("class_time_option").getJSONObject("class_time_option");
        assertEquals(0, option.getIntValue("allow_emergency_call"));
        assertEquals(1, option.getIntValue("holiday_allow"));
    }
}
