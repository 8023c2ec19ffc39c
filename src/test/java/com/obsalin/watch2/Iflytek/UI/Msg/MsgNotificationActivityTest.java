/*
 * Checks the notification-centre screen, which groups messages into one row per category, with the
 * app running against a local test server and logged in. The rows helper lays the RecyclerView out
 * and reads each row as title, latest message and unread badge. The list fills asynchronously, so
 * tests wait for it. They then click a row or the toolbar icon and inspect the Intent that
 * Robolectric recorded in place of starting the next screen. A push-style Intent that carries a
 * watch id makes that watch current before the categories load.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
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
public class MsgNotificationActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Reached from MainActivity: the app is already in the foreground, so BaseActivity's
        // return-to-foreground refresh does not run.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The category rows as "title|latest|unread" (unread empty when hidden). */
    private static List<String> rows(RecyclerView list) {
        // Laying out at a fixed 1080 by 1920 makes the RecyclerView create its row views, and
        // re-laying it on each call lets a polling loop see the latest adapter content.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A hidden badge reads as empty, so a category with nothing unread ends in '|', as in
            // "Health|No messages|".
            TextView unread = (TextView) row.findViewById(R.id.tv_category_unread);
            rows.add(((TextView) row.findViewById(R.id.tv_category_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_category_latest)).getText() + "|"
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        return rows;
    }

    @Test
    public void listsSeededCategoriesAndTapOpensCategory() throws Exception {
        MsgNotificationActivity activity = Robolectric.buildActivity(MsgNotificationActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_msg_category);
        // The category rows arrive after the screen loads its data, so the test polls until the
        // Health row is present before it reads anything.
        AppHarness.idleUntil(() -> rows(list).contains("Health|Tom has been sitting still for a long time|1"));

        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.contains("Battery and alarms|Tom's watch battery is low (15%)|1"));
        assertTrue(rows.contains("SOS and tasks|Tom finished the task: Read for 20 minutes|2"));
        assertTrue(rows.contains("System notices|Tom's watch was updated to firmware 1.0.3|1"));

        // The index from rows(list) matches getChildAt because both walk the laid-out children in
        // the same order.
        View sosRow = list.getChildAt(rows.indexOf("SOS and tasks|Tom finished the task: Read for 20 minutes|2"));
        sosRow.performClick();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity hands back the recorded Intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgNotificationCategoryActivity.class.getName(), next.getComponent().getClassName());
        // This resolves to assertEquals(Object, Object), so the extra must be an Integer equal to
        // 20; a Long or a String extra would fail.
        assertEquals(20, next.getSerializableExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY"));
    }

    @Test
    public void toolbarSettingsEntryOpensTheNotificationSettings() throws Exception {
        MsgNotificationActivity activity = Robolectric.buildActivity(MsgNotificationActivity.class).setup().get();
        activity.findViewById(R.id.iv_msg_notification_setting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgNotificationSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void watchFromPushBecomesCurrent() throws Exception {
        // The watch-id extra mimics opening the screen from a notification for the second watch.
        Intent intent = new Intent().putExtra("INTENT_KEY_WATCH_ID", "w2002");
        MsgNotificationActivity activity = Robolectric.buildActivity(MsgNotificationActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_msg_category);
        AppHarness.idleUntil(() -> rows(list).contains("Battery and alarms|Amy's watch battery is low (10%)|1"));

        // The screen must have made w2002 the current watch and show only its messages: its Health
        // category has the empty text and no badge, and no row names the first watch's child.
        assertEquals("w2002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        assertTrue(rows(list).contains("Health|No messages|"));
        assertFalse(rows(list).toString().contains("Tom"));
    }
}
