/*
 * Tests the notification-switch screen against a local test server, with the app logged in and
 * marked as in the foreground. open reaches the screen through the message list's more menu and
 * builds it from the recorded Intent. rows reads each switch as on or off from its selected state.
 * serverSwitches fetches the app_msg_notify config again, so saves are checked against the server
 * rather than the screen. The switches load asynchronously, so tests wait for the expected rows
 * before they toggle and save through the action view.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The message notification switches, opened from the message list's more menu: shown from the
 * watch's config, toggled, saved to the server and shown back; an offline watch refuses the save.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgNotificationSettingActivityTest {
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

    /** Opens the screen the way the message list does: its more menu. */
    private static MsgNotificationSettingActivity open() throws Exception {
        // The message list is built in full so its toolbar and menu exist; the menu entry is
        // clicked with MsgActivityTest's dialog helper.
        MsgActivity msgs = Robolectric.buildActivity(MsgActivity.class).setup().get();
        msgs.findViewById(R.id.image_toolbar_end_0).performClick();
        MsgActivityTest.clickInDialog("Notification settings");
        Intent next = shadowOf(msgs).getNextStartedActivity();
        // Robolectric only records the Intent, and building the settings screen from it passes on
        // whatever extras the message list set.
        return Robolectric.buildActivity(MsgNotificationSettingActivity.class, next).setup().get();
    }

    private static RecyclerView list(MsgNotificationSettingActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Laying the list out at a fixed size makes the RecyclerView create the rows read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows as "title|on" or "title|off". */
    private static List<String> rows(MsgNotificationSettingActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_item_text)).getText() + "|"
                    + (row.findViewById(R.id.name_view).isSelected() ? "on" : "off"));
        }
        return rows;
    }

    /** The current watch's switches as the server holds them, fetched afresh. */
    private static Map<String, Integer> serverSwitches() throws InterruptedException {
        final TokenRequest request = new TokenRequest();
        // Fetches only the app_msg_notify key, and result code 10000 is required before the config
        // model's map is read.
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, Arrays.asList("app_msg_notify"));
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);
        return AppManager.getInstance().getWatchConfigModel().getWatchConfig().getMsgNotifyMap();
    }

    @Test
    public void switchIsToggledSavedAndShownBack() throws Exception {
        final MsgNotificationSettingActivity activity = open();
        assertEquals("Message Notifications", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // the switch the product hides (watch_takeoff) is not listed
        AppHarness.idleUntil(() -> rows(activity).size() == 3 && rows(activity).get(1).endsWith("|off"));
        assertEquals("[Low battery|on, Safe zone alerts|off, Text messages|on]", rows(activity).toString());

        // Turns safe-zone alerts on and low battery off; the rows change at once, before anything
        // is saved.
        list(activity).getChildAt(1).findViewById(R.id.name_view).performClick();
        list(activity).getChildAt(0).findViewById(R.id.name_view).performClick();
        assertEquals("[Low battery|off, Safe zone alerts|on, Text messages|on]", rows(activity).toString());
        // The action view saves to the server, and the screen finishes after a successful save, so
        // the test waits for isFinishing.
        activity.findViewById(R.id.activity_action_view).performClick();
        AppHarness.idleUntil(activity::isFinishing);

        Map<String, Integer> saved = serverSwitches();
        // The map values are Integers, so the expected values are boxed to compare as objects.
        assertEquals(Integer.valueOf(0), saved.get("low_power"));
        assertEquals(Integer.valueOf(1), saved.get("fence_notify"));
        // the hidden switch is sent with its loaded state
        assertEquals(Integer.valueOf(1), saved.get("watch_takeoff"));

        // A second screen opened the same way must show the saved switches once they load, so they
        // come back from the server.
        final MsgNotificationSettingActivity again = open();
        AppHarness.idleUntil(() -> rows(again).size() == 3 && rows(again).get(1).endsWith("|on"));
        assertEquals("[Low battery|off, Safe zone alerts|on, Text messages|on]", rows(again).toString());
    }

    @Test
    public void offlineWatchRefusesTheSaveAndTheScreenStays() throws Exception {
        // Making w2002 current before open means the screen loads that watch's config, which lists
        // a single switch.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        final MsgNotificationSettingActivity activity = open();
        AppHarness.idleUntil(() -> rows(activity).size() == 1);
        list(activity).getChildAt(0).findViewById(R.id.name_view).performClick();
        activity.findViewById(R.id.activity_action_view).performClick();
        // The refusal arrives as a CommonDialog. The screen must stay open, and the server's
        // low_power value remains 1.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(Integer.valueOf(1), serverSwitches().get("low_power"));
    }
}
