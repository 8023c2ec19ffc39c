/*
 * Tests the quick switch screen in three parts: switches saved to the server's switches string and
 * shown back, refusal for the offline watch, and the data limit set through DataLimitActivity from
 * its row. The list is a RecyclerView that only has views for rows on screen, so row and rowNow
 * scroll through it to find a row by its title. A view found earlier may be rebound after such a
 * scroll, so tests look rows up again instead of keeping them. switchDigit reads one character of
 * the stored switches string. The tests use position 0 for stranger calls, 1 for no disturb and 10
 * for the data limit.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Quick switches: each is saved to the watch config on the server and shown back; data limit. */
@RunWith(RobolectricTestRunner.class)
public class WatchQuickSwitchActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        WatchConfigTests.loadSkin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the screen directly, without going through the main screen.
     */
    private static WatchQuickSwitchActivity open() {
        return Robolectric.buildActivity(WatchQuickSwitchActivity.class).setup().get();
    }

    /** The row titled so, scrolled into view once the stored switches are shown. */
    private static View row(WatchQuickSwitchActivity activity, int titleRes, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerview_id);
        // Waits for the full list: 10 rows for the default watch, 3 for the offline one.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == count);
        View found = rowNow(activity, titleRes);
        if (found == null) {
            throw new AssertionError("no row " + activity.getString(titleRes));
        }
        return found;
    }

    private static View rowNow(WatchQuickSwitchActivity activity, int titleRes) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_id);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position and running the looper lays that row out, so rowWithText
            // can see it among the list's current children; the first match is returned, and null
            // only after every position was tried.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View found = WatchConfigTests.rowWithText(list, title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * False when the row cannot be found, as well as when its check view is unselected.
     */
    private static boolean switchShown(WatchQuickSwitchActivity activity, int titleRes) {
        View found = rowNow(activity, titleRes);
        return found != null && found.findViewById(R.id.image_view_container_check).isSelected();
    }

    private static char switchDigit(int type) throws InterruptedException {
        // Reads the stored string anew on each call; a type beyond its length would throw.
        return WatchConfigTests.serverConfig("switches").getString("switches").charAt(type);
    }

    @Test
    public void switchFromMainIsSavedAndShownBack() throws Exception {
        Intent started = WatchConfigTests.runMainFunction("quick_setting");
        assertEquals(WatchQuickSwitchActivity.class.getName(), started.getComponent().getClassName());
        WatchQuickSwitchActivity activity = Robolectric.buildActivity(WatchQuickSwitchActivity.class, started).setup().get();

        // the watch's skin lists all ten rows; the stranger row says what it blocks
        View stranger = row(activity, R.string.stranger_call, 10);
        // Stranger calls start switched on, as stored.
        assertTrue(stranger.findViewById(R.id.image_view_container_check).isSelected());
        assertEquals("Calls from numbers not in the contacts are blocked",
                ((TextView) stranger.findViewById(R.id.text_view_container_content)).getText().toString());

        View noDisturb = row(activity, R.string.no_disturb_title, 10);
        assertFalse(noDisturb.findViewById(R.id.image_view_container_check).isSelected());
        noDisturb.findViewById(R.id.image_view_container_check).performClick();
        AppHarness.idleUntil(() -> switchShown(activity, R.string.no_disturb_title));
        // Both the server's string and the model's own field show no disturb on.
        assertEquals('1', switchDigit(1));
        assertEquals(1, AppManager.getInstance().getWatchConfigModel().getWatchConfig().getNoDisturb());

        // The row is looked up again, since the scrolling in switchShown may have rebound the
        // earlier view.
        row(activity, R.string.stranger_call, 10).findViewById(R.id.image_view_container_check).performClick();
        AppHarness.idleUntil(() -> !switchShown(activity, R.string.stranger_call));
        assertEquals('0', switchDigit(0));
    }

    @Test
    public void offlineWatchRefusesAndKeepsItsRows() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // The skin is loaded again after switching to the offline watch, so the list is built from
        // this watch's product config.
        WatchConfigTests.loadSkin();
        WatchQuickSwitchActivity activity = open();
        // a watch whose skin has none of the optional switches lists the three fixed rows
        View stranger = row(activity, R.string.stranger_call, 3);
        stranger.findViewById(R.id.image_view_container_check).performClick();
        AppHarness.idleUntil(WatchConfigTests::errorDialogShowing);
        // Looked up again after the refusal; the row is still unchecked.
        assertFalse(row(activity, R.string.stranger_call, 3).findViewById(R.id.image_view_container_check).isSelected());
    }

    @Test
    public void dataLimitIsSetFromItsRow() throws Exception {
        WatchQuickSwitchActivity activity = open();
        View limitRow = row(activity, R.string.data_limit_title, 10);
        // Before the limit is on, the hint shows the scan_code_forbid string; after saving it
        // changes to scan_code.
        assertEquals(activity.getString(R.string.watch_quick_switch_item_scan_code_forbid),
                ((TextView) limitRow.findViewById(R.id.text_view_container_hint)).getText().toString());
        limitRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataLimitActivity.class.getName(), started.getComponent().getClassName());
        DataLimitActivity limit = Robolectric.buildActivity(DataLimitActivity.class, started).setup().get();
        EditText number = limit.findViewById(R.id.et_data_limit);
        View limitSwitch = limit.findViewById(R.id.iv_data_limit_switch);
        assertEquals("The watch stops using mobile data when the month's limit is reached",
                ((TextView) limit.findViewById(R.id.tv_data_limit_tip)).getText().toString());

        // a limit of 0 MB is refused before anything is sent
        number.setText("0");
        limit.findViewById(R.id.tv_data_limit_save).performClick();
        assertTrue(WatchConfigTests.errorDialogShowing());
        WatchConfigTests.dismissDialog();
        // Digit 10 is still 0, so the refused limit was not stored.
        assertEquals('0', switchDigit(10));

        number.setText("500");
        limit.findViewById(R.id.tv_data_limit_save).performClick();
        // The switch turns on once the 500 MB limit is saved.
        AppHarness.idleUntil(limitSwitch::isSelected);
        assertEquals('1', switchDigit(10));
        assertEquals(500, WatchConfigTests.serverConfig("mobile_data_traffic_limit").getIntValue("mobile_data_traffic_limit"));
        // rowNow finds the row again on each poll, until the list's hint follows the saved limit.
        AppHarness.idleUntil(() -> activity.getString(R.string.watch_quick_switch_item_scan_code).equals(
                ((TextView) rowNow(activity, R.string.data_limit_title).findViewById(R.id.text_view_container_hint)).getText().toString()));

        // switched off, the limit stays stored for the next time
        limitSwitch.performClick();
        AppHarness.idleUntil(() -> !limitSwitch.isSelected());
        assertEquals('0', switchDigit(10));
        // The entered limit stays in the field after the switch is turned off.
        assertEquals("500", number.getText().toString());
    }
}
