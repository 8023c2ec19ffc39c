/*
 * Drives the fence screens for the current watch. ElectronicFenceActivity lists fences and
 * switches them on, ElectronicFenceSetActivity creates, edits and deletes one, and
 * ElectronicFenceSetRemindWayActivity picks when it warns. Robolectric does not launch started
 * activities, so each screen is built by hand from the intent the one before queued, and results
 * are passed back with receiveResult. Every change is checked against the server through
 * serverFences, which fetches the list again through the map model. Dialogs are the app's
 * CommonDialog, found and clicked by exact visible text through findText.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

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
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ElectronicFenceActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts on a freshly started, logged-in app whose server holds two fences for
        // the current watch, School (8001) and Grandma's (8002).
        server = AppHarness.startApp();
        AppHarness.logIn();
        // reached from the main screen: the app is already in front
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The fences the server keeps for the current watch, read afresh. */
    static List<ElectronicFenceInfo> serverFences() throws InterruptedException {
        // Sends a new list request and idles until its TokenRequest is done, so the list read from
        // the map model reflects this answer and not an earlier one.
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getMapModel().requestElectronicFenceList(request);
        AppHarness.idleUntil(request::isDone);
        return AppManager.getInstance().getMapModel().getElectronicFenceList();
    }

    static ElectronicFenceInfo find(List<ElectronicFenceInfo> fences, String name) {
        for (ElectronicFenceInfo fence : fences) {
            // Matches the exact name and returns null when it is absent, which callers then pass
            // to assertNotNull or use to read a field.
            if (fence.getName().equals(name)) {
                return fence;
            }
        }
        return null;
    }

    /** Clicks the view showing this text inside the latest dialog. */
    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and it must be a CommonDialog that is showing; a
        // missing text fails with that text as the message.
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        View view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    /** Whether the latest dialog is one of the app's and shows this text. */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike clickInDialog, this returns false rather than failing, so it can be asserted
        // either way.
        return dialog instanceof CommonDialog && dialog.isShowing()
                && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    static View findText(View view, String text) {
        // Matches the whole text exactly on a visible TextView, unlike the prefix match in
        // MainActivityTest, so a hidden view with the same label is skipped. The search is
        // depth-first in child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ElectronicFenceActivity openList() throws InterruptedException {
        ElectronicFenceActivity activity = Robolectric.buildActivity(ElectronicFenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ElectronicFenceActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The rows come from a server answer after setup. Waiting for two adapter items and two
        // laid-out children ensures getChildAt returns row views.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        return activity;
    }

    @Test
    public void fencesAreListedAndOneIsSwitchedOnFromTheList() throws Exception {
        ElectronicFenceActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Row 0 is School with its week and time line shown. Row 1 is Grandma's, switched off at
        // the start.
        View school = list.getChildAt(0);
        View grandma = list.getChildAt(1);
        assertEquals("School", ((TextView) school.findViewById(R.id.tv_location_name)).getText().toString());
        assertEquals(View.VISIBLE, school.findViewById(R.id.tv_location_week_time).getVisibility());
        assertEquals("Grandma's", ((TextView) grandma.findViewById(R.id.tv_location_name)).getText().toString());
        assertFalse(grandma.findViewById(R.id.iv_location_enable).isSelected());

        grandma.findViewById(R.id.iv_location_enable).performClick();
        // The switch shows selected once the server's answer is applied, and the server's copy
        // must then report enable 1.
        AppHarness.idleUntil(() -> list.getChildAt(1).findViewById(R.id.iv_location_enable).isSelected());
        assertEquals(1, find(serverFences(), "Grandma's").getEnable());
    }

    @Test
    public void aFenceIsAddedWithCentreRadiusNameAndRemindWay() throws Exception {
        ElectronicFenceActivity list = openList();
        list.findViewById(R.id.tv_add_electronic_fence).performClick();
        // Clicking add only queues an intent, and the set screen is built from it.
        Intent started = shadowOf(list).getNextStartedActivity();
        ElectronicFenceSetActivity set = Robolectric.buildActivity(ElectronicFenceSetActivity.class, started).setup().get();

        // the centre is where the map is tapped
        MapView map = (MapView) ((FrameLayout) set.findViewById(R.id.map_view)).getChildAt(0);
        // BaiduMap keeps the map click listener in the private field mapClickListener. Reading it
        // by reflection and calling it acts as a tap at 31.2, 121.45.
        Field clickListener = BaiduMap.class.getDeclaredField("mapClickListener");
        clickListener.setAccessible(true);
        ((BaiduMap.OnMapClickListener) clickListener.get(map.getMap())).onMapClick(new LatLng(31.2, 121.45));
        ((SeekBar) set.findViewById(R.id.range_seekBar)).setProgress(400);
        // A seek bar progress of 400 yields a circle of radius 500 here, centred on the tapped
        // point.
        assertEquals(500, map.getCircles().get(0).getRadius());
        assertEquals(31.2, map.getCircles().get(0).getCenter().latitude, 1e-9);
        ((EditText) set.findViewById(R.id.edit_name)).setText("Park");

        // remind way: at set times, on Sundays only (Saturday tapped on and off again)
        set.findViewById(R.id.ll_remind_way).performClick();
        // The set screen starts the remind-way screen for a result, so the intent is taken from
        // the for-result queue.
        Intent remindIntent = shadowOf(set).getNextStartedActivityForResult().intent;
        ElectronicFenceSetRemindWayActivity remind = Robolectric.buildActivity(ElectronicFenceSetRemindWayActivity.class, remindIntent).setup().get();
        remind.findViewById(R.id.ll_remind_by_time).performClick();
        // Days 1 to 5 start selected and each tap turns one off; day 6 goes on and off again, and
        // day 7 goes on. That is why the fence is saved with week "7".
        for (int day = 1; day <= 5; day++) {
            remind.findViewById(new int[]{R.id.tv_remind_week_1, R.id.tv_remind_week_2, R.id.tv_remind_week_3,
                    R.id.tv_remind_week_4, R.id.tv_remind_week_5}[day - 1]).performClick();
        }
        remind.findViewById(R.id.tv_remind_week_6).performClick();
        remind.findViewById(R.id.tv_remind_week_6).performClick();
        remind.findViewById(R.id.tv_remind_week_7).performClick();
        assertFalse(remind.findViewById(R.id.tv_remind_week_1).isSelected());
        assertTrue(remind.findViewById(R.id.tv_remind_week_7).isSelected());
        // text_right confirms and finishes the remind screen with a result. receiveResult hands
        // that result to the set screen as onActivityResult would.
        remind.findViewById(R.id.text_right).performClick();
        assertTrue(remind.isFinishing());
        shadowOf(set).receiveResult(remindIntent, Activity.RESULT_OK, shadowOf(remind).getResultIntent());
        // The expected text comes from the model's getRemindWayText for the returned fence, so the
        // test does not fix the wording.
        assertEquals(AppManager.getInstance().getMapModel().getRemindWayText(set, remindFence(remind)),
                ((TextView) set.findViewById(R.id.text_remind_way)).getText().toString());

        set.findViewById(R.id.text_right).performClick();
        // Saving goes through the server, and the wait ends when the set screen finishes.
        AppHarness.idleUntil(set::isFinishing);
        ElectronicFenceInfo saved = find(serverFences(), "Park");
        assertNotNull(saved);
        // Range comes from the seek bar and the centre from the tap; the type and week come from
        // the remind screen. 08:00-18:00 was never edited, so it is the time the remind screen
        // returned without changes.
        assertEquals(500, saved.getRange());
        assertEquals(31.2, saved.getFormatLat(), 1e-9);
        assertEquals(121.45, saved.getFormatLng(), 1e-9);
        assertEquals(ElectronicFenceInfo.TYPE_WEEK_REPEAT, saved.getType());
        assertEquals("7", saved.getWeek());
        assertEquals("08:00-18:00", saved.getTriggerTime());
        // the open list shows it
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // The list screen, still open, shows the third fence without being rebuilt.
        AppHarness.idleUntil(() -> rows.getAdapter().getItemCount() == 3);
    }

    private static ElectronicFenceInfo remindFence(Activity remind) {
        // The remind screen returns the fence as a Serializable extra under
        // INTENT_KEY_ELECTRONICFENCE_INFO.
        return (ElectronicFenceInfo) shadowOf(remind).getResultIntent().getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
    }

    @Test
    public void aFenceIsEditedAndAnotherDeleted() throws Exception {
        ElectronicFenceActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // Tapping School queues the set screen for that fence, which opens with its name filled
        // in.
        rows.getChildAt(0).performClick();
        ElectronicFenceSetActivity edit = Robolectric.buildActivity(ElectronicFenceSetActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.edit_name);
        assertEquals("School", name.getText().toString());
        name.setText("Primary school");
        edit.findViewById(R.id.text_right).performClick();
        AppHarness.idleUntil(edit::isFinishing);
        assertNotNull(find(serverFences(), "Primary school"));

        Intent deleteIntent = new Intent(list, ElectronicFenceSetActivity.class);
        // Grandma's is opened by its id 8002 through the intent extra, not through the list.
        deleteIntent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "8002");
        ElectronicFenceSetActivity delete = Robolectric.buildActivity(ElectronicFenceSetActivity.class, deleteIntent).setup().get();
        delete.findViewById(R.id.iv_delete_electronic_fence).performClick();
        // Delete asks for confirmation in a CommonDialog, and clicking the ensure label confirms
        // it.
        clickInDialog(delete.getString(R.string.ensure));
        AppHarness.idleUntil(delete::isFinishing);
        List<ElectronicFenceInfo> left = serverFences();
        // Only School, id 8001, is left on the server.
        assertEquals(1, left.size());
        assertEquals("8001", left.get(0).getId());
    }

    @Test
    public void aFenceWithoutNameOrRemindWayIsNotSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElectronicFenceSetActivity.class);
        // Id -1 opens the set screen for a new fence.
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "-1");
        ElectronicFenceSetActivity set = Robolectric.buildActivity(ElectronicFenceSetActivity.class, intent).setup().get();
        // a new fence starts on the model's current position
        MapView map = (MapView) ((FrameLayout) set.findViewById(R.id.map_view)).getChildAt(0);
        // The marker on a new fence starts at the map model's currentLat.
        assertEquals(AppManager.getInstance().getMapModel().currentLat, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        set.findViewById(R.id.text_right).performClick();
        // Saving with no name shows the empty-name dialog instead of sending anything.
        assertTrue(dialogShows(set.getString(R.string.title_electronic_fence_name_invalid_null)));
        clickInDialog(set.getString(R.string.ok));
        // the screen shows its next dialog once this one is gone
        ShadowLooper.idleMainLooper();

        ((EditText) set.findViewById(R.id.edit_name)).setText("Library");
        set.findViewById(R.id.text_right).performClick();
        assertTrue(dialogShows(set.getString(R.string.title_electronic_remind_way_null)));
        assertFalse(set.isFinishing());
        // The server still holds two fences, so neither refused save created one.
        assertEquals(2, serverFences().size());
    }

    @Test
    public void theEditedFenceIsStillShownAfterARecreate() throws Exception {
        // Fetching the list first loads the fences into the map model before the set screen opens
        // for 8001.
        serverFences();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElectronicFenceSetActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "8001");
        ActivityController<ElectronicFenceSetActivity> controller =
                Robolectric.buildActivity(ElectronicFenceSetActivity.class, intent).setup();
        assertEquals("School", ((EditText) controller.get().findViewById(R.id.edit_name)).getText().toString());

        // a rotation builds the screen anew from its saved state
        controller.recreate();
        // recreate destroys the activity and builds a new instance from its saved state. The new
        // instance must still show School and the delete button, and must not finish.
        ElectronicFenceSetActivity set = controller.get();
        assertEquals("School", ((EditText) set.findViewById(R.id.edit_name)).getText().toString());
        assertEquals(View.VISIBLE, set.findViewById(R.id.iv_delete_electronic_fence).getVisibility());
        assertFalse(set.isFinishing());
    }
}
