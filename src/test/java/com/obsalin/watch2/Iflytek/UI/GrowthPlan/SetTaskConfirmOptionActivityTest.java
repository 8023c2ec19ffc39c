/*
 * Checks the confirm-option screen, whose two check boxes act as one choice: tapping system
 * confirm saves at once, while tapping parent confirm first shows a dialog whose Change button
 * must be pressed. Setup is the same as in the other growth screen tests: the server, the login
 * and the foreground flag.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetTaskConfirmOptionActivityTest {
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
     * Reads the check state of the box found by id. It assumes the view is a CheckBox.
     */
    private static boolean checked(SetTaskConfirmOptionActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void systemConfirmSavesAtOnceAndParentConfirmAsksFirst() throws Exception {
        SetTaskConfirmOptionActivity activity = Robolectric.buildActivity(SetTaskConfirmOptionActivity.class).setup().get();
        // The wait ends only once the option stored on the server has loaded, which starts as
        // parent confirm.
        AppHarness.idleUntil(() -> checked(activity, R.id.parent_confirm_cb));

        activity.findViewById(R.id.rl_system_confirm).performClick();
        AppHarness.idleUntil(() -> checked(activity, R.id.system_confirm_cb));
        // The boxes are exclusive, so checking one clears the other.
        assertFalse(checked(activity, R.id.parent_confirm_cb));

        activity.findViewById(R.id.rl_parent_confirm).performClick();
        AppHarness.idleUntil(() -> GrowthTestViews.shownDialogWith("Change") != null);
        // Finds the dialog again and clicks its Change text. The parent box becomes checked only
        // after this.
        GrowthTestViews.findText(GrowthTestViews.shownDialogWith("Change").getWindow().getDecorView(), "Change").performClick();
        AppHarness.idleUntil(() -> checked(activity, R.id.parent_confirm_cb));
        assertFalse(checked(activity, R.id.system_confirm_cb));
    }
}
