/*
 * Checks GuardTimeSetActivity in two ways. Opened from GuardActivity with no time saved, it gets a
 * picked begin time and chosen repeat days, and the saved time is read back from the server.
 * Opened for watch w2002, saving shows a CommonDialog, starts nothing and leaves that watch's time
 * unset. The picker and day screens are never run: their results are handed back with
 * receiveResult.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The guard time is set from the guard screen: a begin time picked (the picker screen's answer is
 * handed back as it would hand it), the repeat days picked, saved, and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardTimeSetActivityTest {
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

    @Test
    public void timeAndRepeatDaysAreSaved() throws Exception {
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        // 2131231612 is the raw id named GOTO_SCHOOL_TIME in GuardSettingActivityTest; reading Not
        // set there means no time has been saved yet.
        AppHarness.idleUntil(() -> "Not set".equals(GuardTests.text(guard.getWindow().getDecorView(), 2131231612)));
        guard.findViewById(2131231612).performClick();
        Intent started = shadowOf(guard).getNextStartedActivity();
        assertEquals(GuardTimeSetActivity.class.getName(), started.getComponent().getClassName());

        GuardTimeSetActivity activity = Robolectric.buildActivity(GuardTimeSetActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // nothing set yet: the defaults
        assertEquals("07:30", GuardTests.text(activity.getWindow().getDecorView(), R.id.gotoBeginText));
        assertEquals("16:30", GuardTests.text(activity.getWindow().getDecorView(), R.id.afterEndText));

        activity.findViewById(R.id.gotoBeginLayout).performClick();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(ModifyGuardTimeActivity.class.getName(), picker.getComponent().getClassName());
        // The picker answers 07:00 on the day it was opened with, and the begin text changes at
        // once, before any save.
        GuardTests.pickSevenOClock(shadow, picker);
        assertEquals("07:00", GuardTests.text(activity.getWindow().getDecorView(), R.id.gotoBeginText));

        activity.findViewById(R.id.repeatLayout).performClick();
        Intent days = shadow.getNextStartedActivity();
        assertEquals(SelectWeekRepeatActivity.class.getName(), days.getComponent().getClassName());
        // Positions 1, 3 and 5 are handed back, and getWeekIntList must return the same list after
        // saving.
        shadow.receiveResult(days, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra(
                "INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(1, 3, 5))));

        activity.findViewById(R.id.save).performClick();
        // The save is asynchronous and counts as finished once the editor starts its next
        // activity.
        AppHarness.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(GuardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        GuardTimeInfo saved = GuardTests.readBack().getTimeInfo();
        // Only the begin was edited, so the end of 08:00 is the value the editor started with.
        assertEquals("07:00", DateUtil.formatHourMinute(saved.getGotoSchoolPeriodBeginTime()));
        assertEquals("08:00", DateUtil.formatHourMinute(saved.getGotoSchoolPeriodEndTime()));
        assertEquals(Arrays.asList(1, 3, 5), saved.getWeekIntList());
    }

    @Test
    public void offlineWatchRefusesTheTime() throws Exception {
        // w2002 is made the current watch before the editor is built, so the editor works on that
        // watch.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        GuardTimeSetActivity activity = Robolectric.buildActivity(GuardTimeSetActivity.class).setup().get();

        // Saving the unedited defaults must not get through: a CommonDialog shows, no screen is
        // started, and the server still has no time for w2002.
        activity.findViewById(R.id.save).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(GuardTests.readBack("w2002").getTimeInfo());
    }
}
