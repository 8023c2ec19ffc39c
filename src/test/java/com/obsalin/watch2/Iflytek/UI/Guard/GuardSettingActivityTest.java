/*
 * Drives GuardActivity and GuardSettingActivity under Robolectric against a server that each test
 * starts, with guard settings first saved through AppManager's guard model so the screens load
 * them from that server. The first test saves the settings and a home wifi, switches guarding on
 * in GuardActivity, and follows the settings link. It then checks the summary's text and which
 * editor each row starts, with which extras. The second test reads the summary with guarding on
 * but no wifi saved. The third edits the go-to-school time in GuardTimeSetActivity and checks the
 * summary once it is restarted.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** The settings summary that GuardActivity links to once guarding is on, and the editors it opens. */
@RunWith(RobolectricTestRunner.class)
public class GuardSettingActivityTest {
    /**
     * Raw view ids passed to findViewById and GuardTests.text; SETTINGS_LINK, ACTION_BUTTON,
     * RECORD_PANEL and WIFI_NAME are looked up on GuardActivity, and the row ids on
     * GuardSettingActivity.
     */
    private static final int SETTINGS_LINK = 2131231752;
    private static final int ACTION_BUTTON = 2131230783;
    private static final int RECORD_PANEL = 2131231197;
    private static final int GOTO_SCHOOL_TIME = 2131231612;
    private static final int AFTER_SCHOOL_TIME = 2131231611;
    private static final int SCHOOL_ADDRESS = 2131231726;
    private static final int HOME_ADDRESS = 2131231589;
    private static final int WIFI_NAME = 2131231590;

    /**
     * One server per test, started by AppHarness.startApp in setUp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        // The server must be up before logIn runs, and the front-stage flag is stored before any
        // test builds an activity.
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void summaryOfAGuardThatIsOnOpensItsEditors() throws Exception {
        // Time, home and school come from saveAllSettings; the wifi is saved on its own, so every
        // row the summary shows has a value.
        GuardTests.saveAllSettings();
        WifiInfo wifi = new WifiInfo();
        wifi.setSsid("Family-5G");
        wifi.setMac("a0:b1:c2:d3:e4:12");
        TokenRequest request = new TokenRequest();
        // A resultCode of 10000 is the same value GuardTests.done accepts as a finished save.
        AppManager.getInstance().getGuardModel().requestSetGuardWifi(request, "w2001", "homewifi", wifi);
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);

        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        View link = guard.findViewById(SETTINGS_LINK);
        // The wifi name appearing means GuardActivity has loaded its settings from the server, so
        // the visibility checks below see loaded state.
        AppHarness.idleUntil(() -> "Family-5G".equals(GuardTests.text(guard.getWindow().getDecorView(), WIFI_NAME)));
        // while guarding is closed its settings show inline and the link is hidden
        assertEquals(View.GONE, link.getVisibility());
        // The record panel becoming visible is the sign that the switch has taken effect; only
        // after that is the link expected to show.
        guard.findViewById(ACTION_BUTTON).performClick();
        AppHarness.idleUntil(() -> guard.findViewById(RECORD_PANEL).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        Intent started = shadowOf(guard).getNextStartedActivity();
        assertEquals(GuardSettingActivity.class.getName(), started.getComponent().getClassName());
        // The summary is built from the very Intent that GuardActivity started, so any extras it
        // set reach GuardSettingActivity.
        GuardSettingActivity settings = Robolectric.buildActivity(GuardSettingActivity.class, started).setup().get();
        View root = settings.getWindow().getDecorView();
        // Each row echoes what saveAllSettings stored; for example, 07:30-08:00 joins the begin
        // and end of the go-to-school period.
        assertEquals("07:30-08:00", GuardTests.text(root, GOTO_SCHOOL_TIME));
        assertEquals("16:00-16:30", GuardTests.text(root, AFTER_SCHOOL_TIME));
        assertEquals("Huangpu Primary School", GuardTests.text(root, SCHOOL_ADDRESS));
        assertEquals("Home Street 1", GuardTests.text(root, HOME_ADDRESS));
        assertEquals("Family-5G", GuardTests.text(root, WIFI_NAME));

        // Both address rows open ModifyGuardSiteActivity and differ only by INTENT_KEY_SITE_TYPE,
        // 0 for school and 1 for home; the default of true in the IS_FIRST_SET check makes a
        // missing extra fail.
        settings.findViewById(SCHOOL_ADDRESS).performClick();
        Intent site = shadowOf(settings).getNextStartedActivity();
        assertEquals(ModifyGuardSiteActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(0, site.getIntExtra("INTENT_KEY_SITE_TYPE", -1));
        assertFalse(site.getBooleanExtra("INTENT_KEY_IS_FIRST_SET", true));
        settings.findViewById(HOME_ADDRESS).performClick();
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("INTENT_KEY_SITE_TYPE", -1));
        // getNextStartedActivity removes each start it returns, so every click is checked against
        // the start that it alone made.
        settings.findViewById(GOTO_SCHOOL_TIME).performClick();
        assertEquals(GuardTimeSetActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(WIFI_NAME).performClick();
        assertEquals(FamilyWifiSetActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWifiNotSetSaysSo() throws Exception {
        // Guarding is switched on through the model with no wifi saved, then the test waits until
        // the server reports it on.
        GuardTests.saveAllSettings();
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getGuardModel().requestSetGuardInfo(request, "w2001", "enable", true);
        AppHarness.idleUntil(request::isDone);
        GuardTests.awaitGuardEnable(true);

        GuardSettingActivity settings = Robolectric.buildActivity(GuardSettingActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        assertEquals("Home Street 1", GuardTests.text(root, HOME_ADDRESS));
        // With no wifi saved, the wifi row reads Not set while the home address still shows.
        assertEquals("Not set", GuardTests.text(root, WIFI_NAME));
    }

    @Test
    public void summaryShowsTheTimeEditedInItsEditorOnReturn() throws Exception {
        GuardTests.saveAllSettings();
        // Keeping the controller lets the test pause, stop and later restart this same summary
        // instance.
        ActivityController<GuardSettingActivity> controller = Robolectric.buildActivity(GuardSettingActivity.class).setup();
        GuardSettingActivity settings = controller.get();
        assertEquals("07:30-08:00", GuardTests.text(settings.getWindow().getDecorView(), GOTO_SCHOOL_TIME));

        settings.findViewById(GOTO_SCHOOL_TIME).performClick();
        GuardTimeSetActivity editor = Robolectric.buildActivity(GuardTimeSetActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The summary is paused and stopped while the editor is in front, so the later restart
        // runs its path of coming back.
        controller.pause().stop();
        ShadowActivity shadow = shadowOf(editor);
        // The begin picker is not run; GuardTests.pickSevenOClock hands its result straight to the
        // editor.
        editor.findViewById(R.id.gotoBeginLayout).performClick();
        Intent picker = shadow.getNextStartedActivity();
        GuardTests.pickSevenOClock(shadow, picker);
        editor.findViewById(R.id.save).performClick();
        // Saving is asynchronous, and the editor starting its next activity marks the save as
        // finished.
        AppHarness.idleUntil(() -> shadow.peekNextStartedActivity() != null);

        // back on the summary, it shows the time just saved
        controller.restart().start().resume();
        assertEquals("07:00-08:00", GuardTests.text(settings.getWindow().getDecorView(), GOTO_SCHOOL_TIME));
    }
}
