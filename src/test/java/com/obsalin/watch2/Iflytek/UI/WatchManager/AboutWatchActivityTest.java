/*
 * Drives the watch details screen against a local server: the shown fields, the path to the
 * bound-users list and on to the unbind screen, factory reset after confirmation for w2001 and for
 * w2002, and the firmware screen with its update-mode switch. setUp waits until the watch feature
 * switches have loaded, since the reset and firmware rows depend on them. open builds a new
 * activity each time, so every call reads the current model state. confirm waits for a showing
 * CommonDialog and taps the view with the given text; view lookup and the server's stored config
 * come from WatchUnbindTest and WatchConfigTests.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.FirmwareUpdateActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchConfigTests;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** About the watch, as the home screen's avatar opens it: details, bound users, factory reset, firmware. */
@RunWith(RobolectricTestRunner.class)
public class AboutWatchActivityTest {
    /**
     * Started per test by AppHarness and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // the watches' own feature switches arrive after login
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel()
                .isFactoryResetEnabled(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the activity from an explicit intent with no extras and runs its full start-up
     * lifecycle; each call gives a fresh instance.
     */
    private static AboutWatchActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutWatchActivity.class);
        return Robolectric.buildActivity(AboutWatchActivity.class, intent).setup().get();
    }

    /**
     * Reads the text of the view with this id; the cast fails if that view is not a TextView.
     */
    private static String text(AboutWatchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the latest dialog is a CommonDialog that is showing, so the tap never lands on
     * an older or closed dialog, then clicks the view whose text equals the button label.
     */
    private static void confirm(String button) throws InterruptedException {
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        WatchUnbindTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    @Test
    public void showsTheCurrentWatchsDetails() {
        AboutWatchActivity activity = open();

        // These values come from the server's record for w2001, the watch that is current after
        // login.
        assertEquals("w2001", text(activity, R.id.text_view_about_watch_id));
        assertEquals("Tom", text(activity, R.id.text_view_about_watch_name));
        assertEquals("W1", text(activity, R.id.text_view_about_watch_product_type));
        assertEquals("1.0.3", text(activity, R.id.text_view_about_watch_firmware));
        // The relation is formatted with the not-admin string, so the logged-in user is expected
        // not to be this watch's admin.
        assertEquals(activity.getString(R.string.watch_not_admin_relation, "Dad"), text(activity, R.id.text_view_about_watch_relation));
        // Visible only because setUp waited until factory reset was enabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_about_watch_factory_reset).getVisibility());
    }

    @Test
    public void boundUsersAreListedAndLeadOnToUnbinding() throws InterruptedException {
        AboutWatchActivity about = open();
        // Calls the click handler directly with a null view, so the handler must not rely on its
        // argument.
        about.onClickLlBindAndUnBind(null);
        // Robolectric records started activities instead of launching them; this takes the
        // recorded intent off the queue.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(WatchBindAndUnbindActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent so the screen receives the same extras the about screen
        // passed.
        WatchBindAndUnbindActivity users = Robolectric.buildActivity(WatchBindAndUnbindActivity.class, intent).setup().get();
        RecyclerView list = users.findViewById(R.id.recycler_view);
        // The list is filled asynchronously; the server reports two bound users for this watch.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        users.findViewById(R.id.btn_unbind_watch).performClick();

        Intent unbind = shadowOf(users).getNextStartedActivity();
        assertEquals(WatchUnbindTypeActivity.class.getName(), unbind.getComponent().getClassName());
        // The unbind screen receives the watch id and the same two users as a parcelable list, so
        // it needs no new request.
        assertEquals("w2001", unbind.getStringExtra("INTENT_KEY_WATCH_ID"));
        ArrayList<WatchBindInfo> passed = unbind.getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        assertEquals(2, passed.size());
    }

    @Test
    public void factoryResetAfterConfirmingIsSentToTheWatch() throws InterruptedException {
        AboutWatchActivity activity = open();
        activity.findViewById(R.id.linear_layout_about_watch_factory_reset).performClick();
        // The reset request is sent only after the dialog's OK button is tapped.
        confirm(activity.getString(R.string.watch_factory_reset_ok));

        // Success appears as a toast with the allset text, which arrives once the server has
        // answered.
        AppHarness.idleUntil(() -> activity.getString(R.string.watch_factory_allset).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void factoryResetOfAnOfflineWatchShowsTheError() throws InterruptedException {
        // setUp's wait covered the first watch only, so w2002's switches are fetched again and
        // awaited before the screen opens.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        AppManager.getInstance().getWatchSkinModel().fetchWatchConfig(AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel()
                .isFactoryResetEnabled(RuntimeEnvironment.getApplication()));
        AboutWatchActivity activity = open();
        // Shows that the screen now reads the second watch.
        assertEquals("Amy", text(activity, R.id.text_view_about_watch_name));

        activity.findViewById(R.id.linear_layout_about_watch_factory_reset).performClick();
        confirm(activity.getString(R.string.watch_factory_reset_ok));
        // The confirmation dialog is kept, so the wait below ends only when a different showing
        // CommonDialog, the error one, appears.
        final Dialog confirmDialog = ShadowDialog.getLatestDialog();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != confirmDialog
                && ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());

        // The error dialog carries the base_on_error text, and no success toast appeared during
        // this test.
        assertNotNull(WatchUnbindTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.base_on_error)));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Requires the about row to read "on", taps it, and builds the firmware screen from the intent
     * it started, keeping its extras.
     */
    private static FirmwareUpdateActivity openFirmware() {
        AboutWatchActivity about = open();
        assertEquals(about.getString(R.string.watch_firmware_update_on), text(about, R.id.text_view_about_watch_update_text));
        about.findViewById(R.id.linear_layout_about_watch_firmware).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void firmwareRowOpensTheWatchsFirmwareVersion() {
        FirmwareUpdateActivity firmware = openFirmware();
        // Shows the same firmware version the about screen listed.
        assertEquals("Current version: 1.0.3", ((TextView) firmware.findViewById(R.id.tv_firmware_version)).getText().toString());
    }

    @Test
    public void firmwareUpdateModeIsChangedAndShownOnReopening() throws InterruptedException {
        // Waits until the watch reports the update-mode feature, so the switch is visible once the
        // screen opens.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel()
                .isShowFirmwareUpdateMode(RuntimeEnvironment.getApplication()));
        View modeSwitch = openFirmware().findViewById(R.id.tv_firmware_update_mode);
        assertEquals(View.VISIBLE, modeSwitch.getVisibility());
        // The switch becomes selected once the watch's current mode has loaded.
        AppHarness.idleUntil(modeSwitch::isSelected);

        // Turning the switch off must reach the server, which then stores mode 0 under
        // firmware_update.
        modeSwitch.performClick();
        AppHarness.idleUntil(() -> !modeSwitch.isSelected());

        assertEquals(0, WatchConfigTests.serverConfig("firmware_update").getJSONObject("firmware_update").getIntValue("mode"));
        // A freshly opened screen reads the mode back from the server and so shows the switch off.
        assertFalse(openFirmware().findViewById(R.id.tv_firmware_update_mode).isSelected());
    }

    @Test
    public void firmwareRowOfAWatchWithoutUpdatesOpensNothing() throws InterruptedException {
        // Amy's watch does not show firmware updates
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // Refetches the switches for w2002 and waits until firmware updates read as disabled
        // before the screen is opened.
        AppManager.getInstance().getWatchSkinModel().fetchWatchConfig(AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
        AppHarness.idleUntil(() -> !AppManager.getInstance().getWatchSkinModel()
                .isFirmwareUpdateEnabled(RuntimeEnvironment.getApplication()));
        AboutWatchActivity about = open();
        assertEquals(about.getString(R.string.watch_firmware_update_off), text(about, R.id.text_view_about_watch_update_text));
        about.findViewById(R.id.linear_layout_about_watch_firmware).performClick();
        // With updates off, tapping the row starts nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
