/*
 * Drives the schedule screens against the local server. It covers the list reached from home, the
 * editor that creates, edits and removes entries, the per-row on/off switch, the auto-delete
 * setting, and voice entry through the speech understander. Tests start from the two schedules the
 * server holds after login, act through the UI, then check the server through serverSchedules,
 * which fetches again through the schedule model and reads its cached list. openList waits for the
 * product config that turns voice entry on, then waits for two rows and lays the list out so rows
 * can be reached by child index. Watch w2002 is made current where a change must be refused, and
 * the refusals checked here show up as a CommonDialog.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUnderstander;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Returned by AppHarness.startApp and stopped in tearDown.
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

    /** The watch's schedules as the server keeps them now. */
    private static List<ScheduleInfo> serverSchedules() throws InterruptedException {
        // The list is fetched again before it is read, so it reflects the server rather than
        // whatever a screen last cached; the test fails unless the fetch returns 10000.
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getScheduleModel().requestSchedules(request);
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);
        return AppManager.getInstance().getScheduleModel().getSchedules();
    }

    /**
     * Linear search by content that returns the first match, or null when there is none; tests use
     * the null result to show that an entry was never saved or was deleted.
     */
    private static ScheduleInfo byContent(List<ScheduleInfo> schedules, String content) {
        for (ScheduleInfo schedule : schedules) {
            if (schedule.getContent().equals(content)) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Shared entry point for most tests: it returns a list screen whose two server rows are bound
     * and laid out.
     */
    private static ScheduleActivity openList() throws InterruptedException {
        // the watch's product config (voice entry on) comes in after the login first
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isShowScheduleAddSpeech(RuntimeEnvironment.getApplication()));
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_schedule);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // measure(0, 0) passes UNSPECIFIED specs, and layout at 1080x1920 then creates both row
        // views so getChildAt(0) and getChildAt(1) return them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the poll that finds it must
        // keep it; a one-element array is used because a lambda cannot assign a local variable.
        AppHarness.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a CommonDialog that is still showing counts, so a dialog dismissed earlier does not
        // satisfy a later wait.
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same uptime, and the touch point is (10, 10)
        // with meta state 0; the event is recycled because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the voice button, says the words (null: nothing), lets go. */
    private static void say(ScheduleActivity activity, String words) {
        // The idle after ACTION_DOWN lets the screen start listening before any words arrive. The
        // words are delivered through SpeechUnderstander.hear between press and release, and with
        // null the release comes with nothing heard.
        View button = activity.findViewById(R.id.btn_start);
        press(button, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper();
        if (words != null) {
            SpeechUnderstander.hear(words);
        }
        press(button, MotionEvent.ACTION_UP);
    }

    @Test
    public void listIsReachedFromHomeWithItsTipsAndVoiceEntry() throws Exception {
        // Waits for the product config before MainActivity is built, so the home lists are created
        // with it in place.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isShowScheduleAddSpeech(RuntimeEnvironment.getApplication()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The schedule entry may be in either list, so both lists are searched; if both had one,
        // the loop would keep the last.
        List<FunctionInfo> functions = new ArrayList<>(main.getHomeFunctions());
        functions.addAll(main.getMineFunctions());
        FunctionInfo schedule = null;
        for (FunctionInfo info : functions) {
            if ("schedule".equals(info.getKey())) {
                schedule = info;
            }
        }
        assertNotNull(schedule);
        main.bindFunctionListener(schedule).getListener().onClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), started.getComponent().getClassName());

        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_schedule);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 0 is "Get up" and row 1 is "Piano lesson"; the switch shows the enabled state
        // through isSelected, so only the first starts on.
        assertEquals("Get up", ((TextView) list.getChildAt(0).findViewById(R.id.tv_schedule_content)).getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.iv_schedule_status).isSelected());
        assertEquals("Piano lesson", ((TextView) list.getChildAt(1).findViewById(R.id.tv_schedule_content)).getText().toString());
        assertFalse(list.getChildAt(1).findViewById(R.id.iv_schedule_status).isSelected());
        // The voice entry, the tip and the auto-delete label are all shown once the product config
        // allows voice entry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_understander).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_tip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_schedule_auto_delete).getVisibility());
    }

    @Test
    public void newScheduleIsAddedAndListed() throws Exception {
        ScheduleActivity list = openList();
        list.findViewById(R.id.tv_add_schedule).performClick();
        Intent started = waitForStarted(list);
        assertEquals(ScheduleSetActivity.class.getName(), started.getComponent().getClassName());

        ScheduleSetActivity editor = Robolectric.buildActivity(ScheduleSetActivity.class, started).setup().get();
        // An editor opened for a new schedule hides the remove button.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_ScheduleRemove).getVisibility());
        ((EditText) editor.findViewById(R.id.et_ScheduleSet)).setText("Swimming");
        // Moving the year wheel one item forward puts the time about a year ahead, so it passes
        // the past-time check and the saved year is this year plus one.
        WheelView year = editor.findViewById(R.id.year_CustomDateTimePicker);
        year.setCurrentItem(year.getCurrentItem() + 1);
        editor.findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk).performClick();
        // Waiting for isFinishing covers the save round trip; the refused cases later show that
        // the editor stays open when a save fails.
        AppHarness.idleUntil(editor::isFinishing);

        RecyclerView recycler = list.findViewById(R.id.rv_schedule);
        // The list grows from 2 to 3 when the new entry comes back from the server.
        AppHarness.idleUntil(() -> recycler.getAdapter().getItemCount() == 3);
        ScheduleInfo saved = byContent(serverSchedules(), "Swimming");
        assertNotNull(saved);
        // A plain new entry is saved with repeat type 0 and enabled set to 1; its time is stored
        // in seconds, hence the multiplication by 1000 before the year is read.
        assertEquals(0, saved.getRepeatType().intValue());
        assertEquals(1, saved.getEnabled());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(saved.getTime() * 1000L);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, when.get(Calendar.YEAR));
    }

    @Test
    public void scheduleIsEditedToWeeklyAndDeleted() throws Exception {
        ScheduleActivity list = openList();
        RecyclerView recycler = list.findViewById(R.id.rv_schedule);
        // Child 1 is "Piano lesson", the server entry with task id t2.
        recycler.getChildAt(1).performClick();
        Intent started = waitForStarted(list);
        ScheduleSetActivity editor = Robolectric.buildActivity(ScheduleSetActivity.class, started).setup().get();
        EditText content = editor.findViewById(R.id.et_ScheduleSet);
        assertEquals("Piano lesson", content.getText().toString());
        content.setText("Piano practice");
        // Switches the editor to weekly repeat, after which the day row starts the week picker.
        editor.findViewById(R.id.btn_repeat_ScheduleSet).performClick();
        // the days come back from the week picker
        editor.findViewById(R.id.WeekRepeatLayout_ScheduleSet).performClick();
        // The picker is never built; its intent is only read so a result can be delivered against
        // it.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        // Days come back in the order they were picked, 6 then 2; the saved week is sorted and
        // comma-joined as "2,6", with repeat type 1 for weekly.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(6, 2))));
        editor.findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk).performClick();
        AppHarness.idleUntil(editor::isFinishing);

        ScheduleInfo edited = byContent(serverSchedules(), "Piano practice");
        assertNotNull(edited);
        // The task id stays t2, so the edit updated the existing entry in place.
        assertEquals("t2", edited.getTaskId());
        assertEquals(1, edited.getRepeatType().intValue());
        assertEquals("2,6", edited.getWeek());

        // The count is back at 2, confirming the edit added no row, and the list is laid out again
        // before row 1 is clicked a second time.
        AppHarness.idleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.getChildAt(1).performClick();
        ScheduleSetActivity again = Robolectric.buildActivity(ScheduleSetActivity.class, waitForStarted(list)).setup().get();
        View remove = again.findViewById(R.id.btn_ScheduleRemove);
        // An editor opened for an existing schedule shows the remove button.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AppHarness.idleUntil(again::isFinishing);
        // The list drops to one row after the remove, and the server no longer holds the edited
        // content.
        AppHarness.idleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertNull(byContent(serverSchedules(), "Piano practice"));
    }

    @Test
    public void switchTurnsAScheduleOnOnTheServer() throws Exception {
        ScheduleActivity list = openList();
        RecyclerView recycler = list.findViewById(R.id.rv_schedule);
        // Tapping row 1's switch sends an enable request; the wait lays the list out on every poll
        // because the row may be rebound when the reply arrives.
        recycler.getChildAt(1).findViewById(R.id.iv_schedule_status).performClick();
        AppHarness.idleUntil(() -> {
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1080, 1920);
            return recycler.getChildAt(1).findViewById(R.id.iv_schedule_status).isSelected();
        });
        // The server now stores enabled as 1 for "Piano lesson".
        assertEquals(1, byContent(serverSchedules(), "Piano lesson").getEnabled());
    }

    @Test
    public void refusedSwitchGoesBackToItsOldState() throws Exception {
        ScheduleActivity list = openList();
        RecyclerView recycler = list.findViewById(R.id.rv_schedule);
        // the offline watch refuses the change
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        recycler.getChildAt(1).findViewById(R.id.iv_schedule_status).performClick();
        AppHarness.idleUntil(ScheduleActivityTest::dialogShowing);
        // After the refusal the cached t2 entry keeps enabled at 0, its value before the tap.
        assertEquals(0, AppManager.getInstance().getScheduleModel().getSchedule("t2").getEnabled());
    }

    @Test
    public void editorRefusesEmptyContentPastTimeAndWeeklyWithoutDays() throws Exception {
        // An empty ScheduleInfo opens the editor for a new schedule with no content; the first
        // save is refused for that reason.
        Intent intent = new Intent().putExtra("INTENT_KEY_SCHEDULE_INFO", new ScheduleInfo());
        ScheduleSetActivity editor = Robolectric.buildActivity(ScheduleSetActivity.class, intent).setup().get();
        View save = editor.findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk);
        save.performClick();
        assertTrue(dialogShowing());
        // Each dialog is dismissed and the looper drained, so the next dialogShowing check can
        // only pass on a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        ((EditText) editor.findViewById(R.id.et_ScheduleSet)).setText("Homework");
        // Moving the year wheel one item back puts the time in the past, which is the second
        // refusal.
        WheelView year = editor.findViewById(R.id.year_CustomDateTimePicker);
        year.setCurrentItem(year.getCurrentItem() - 1);
        save.performClick();
        assertTrue(dialogShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        // Weekly repeat with no days picked is the third refusal; after all three the editor is
        // still open and the server has no "Homework".
        editor.findViewById(R.id.btn_repeat_ScheduleSet).performClick();
        save.performClick();
        assertTrue(dialogShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isFinishing());
        assertNull(byContent(serverSchedules(), "Homework"));
    }

    @Test
    public void offlineWatchCannotTakeASchedule() throws Exception {
        // w2002 is made current before the editor opens, so the save is sent for that watch.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        Intent intent = new Intent().putExtra("INTENT_KEY_SCHEDULE_INFO", new ScheduleInfo());
        ScheduleSetActivity editor = Robolectric.buildActivity(ScheduleSetActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_ScheduleSet)).setText("Reading");
        // The year is moved forward so that content and time are both valid and only the watch can
        // cause the refusal.
        WheelView year = editor.findViewById(R.id.year_CustomDateTimePicker);
        year.setCurrentItem(year.getCurrentItem() + 1);
        editor.findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk).performClick();
        AppHarness.idleUntil(ScheduleActivityTest::dialogShowing);
        assertFalse(editor.isFinishing());
        // The fetch comes back empty, so the refused save stored nothing on the server.
        assertTrue(serverSchedules().isEmpty());
    }

    @Test
    public void autoDeleteIsSwitchedOnAndReadBack() throws Exception {
        ScheduleActivity list = openList();
        list.findViewById(R.id.tv_schedule_setting).performClick();
        Intent started = waitForStarted(list);
        assertEquals(ScheduleSettingActivity.class.getName(), started.getComponent().getClassName());

        ScheduleSettingActivity settings = Robolectric.buildActivity(ScheduleSettingActivity.class, started).setup().get();
        View icon = settings.findViewById(R.id.icon_AutoDeleteSchedule);
        // The idle lets the settings screen load the current config before the switch's starting
        // state is read.
        ShadowLooper.idleMainLooper();
        assertFalse(icon.isSelected());
        icon.performClick();
        AppHarness.idleUntil(icon::isSelected);

        TokenRequest read = new TokenRequest();
        // Reads the switches config back from the server; after the tap it holds 1 for auto-delete
        // of timed-out schedules, which matches the selected icon.
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("switches"));
        AppHarness.idleUntil(read::isDone);
        assertEquals(1, AppManager.getInstance().getWatchConfigModel().getWatchConfig().getAutoDeleteTimeoutSchedule());

        // A second tap turns the setting off again, and the icon becomes unselected once the
        // change is accepted.
        icon.performClick();
        AppHarness.idleUntil(() -> !icon.isSelected());
    }

    @Test
    public void spokenReminderBecomesANewSchedule() throws Exception {
        // The microphone permission is granted first, so pressing the button starts listening
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ScheduleActivity list = openList();

        say(list, "Remind me to read a book tomorrow at 8 pm");
        Intent started = waitForStarted(list);
        assertEquals(ScheduleSetActivity.class.getName(), started.getComponent().getClassName());
        // The heard schedule travels to the editor as a parcelable extra with task id -1, unlike
        // server entries such as t2, and only the action is kept as content.
        ScheduleInfo heard = started.getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        assertEquals("-1", heard.getTaskId());
        assertEquals("read a book", heard.getContent());
        assertEquals(0, heard.getRepeatType().intValue());
        // "tomorrow at 8 pm" resolves to the day after today at 20:00, checked through day of
        // year, hour and minute.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 1);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(heard.getTime() * 1000L);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(20, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, when.get(Calendar.MINUTE));

        // the editor opens with it and saves it
        ScheduleSetActivity editor = Robolectric.buildActivity(ScheduleSetActivity.class, started).setup().get();
        // The editor is prefilled from the extra, and saving it stores the spoken content on the
        // server.
        assertEquals("read a book", ((EditText) editor.findViewById(R.id.et_ScheduleSet)).getText().toString());
        editor.findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk).performClick();
        AppHarness.idleUntil(editor::isFinishing);
        assertNotNull(byContent(serverSchedules(), "read a book"));

        // Named days are turned into numbers, Monday as 1 and Friday as 5, giving week "1,5" with
        // repeat type 1; "7:30" becomes hour 7, minute 30.
        say(list, "Every Monday and Friday at 7:30 get up for school");
        ScheduleInfo weekly = waitForStarted(list).getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        assertEquals("get up for school", weekly.getContent());
        assertEquals(1, weekly.getRepeatType().intValue());
        assertEquals("1,5", weekly.getWeek());
        when.setTimeInMillis(weekly.getTime() * 1000L);
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
    }

    @Test
    public void speechWithoutATimeOrWithoutWordsIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ScheduleActivity list = openList();

        // Words with no time in them are refused with a dialog rather than opening the editor.
        say(list, "Remind me to feed the cat");
        AppHarness.idleUntil(ScheduleActivityTest::dialogShowing);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Releasing with nothing heard is refused with a dialog as well.
        say(list, null);
        AppHarness.idleUntil(ScheduleActivityTest::dialogShowing);
        // Neither refusal started an activity, so there is no intent to read.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void voiceEntryWithoutMicrophoneAsksForIt() throws Exception {
        // With the microphone denied, pressing the button requests RECORD_AUDIO instead of
        // listening, and the button keeps its idle label.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ScheduleActivity list = openList();
        press(list.findViewById(R.id.btn_start), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Hold to speak", ((TextView) list.findViewById(R.id.btn_start)).getText().toString());
    }
}
