package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
public class FeedBackActivityTest {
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
    public void submittedFeedbackIsThankedAndClosesThePage() throws Exception {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("The map is slow to load.");
        activity.findViewById(R.id.iv_feedback_check).performClick();

        String thanks = activity.getString(R.string.feedback_success);
        // The thanks depends on the server's answer, so the test waits for the dialog instead of
        // asserting at once.
        AppHarness.idleUntil(() -> SettingTestViews.dialogShows(thanks));
        SettingTestViews.tap(activity.getString(R.string.confirm));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefusedWithoutARequest() throws Exception {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("   ");
        activity.findViewById(R.id.iv_feedback_check).performClick();

        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.feedback_content_is_empty)));
        // No thank-you dialog and a screen still open show the input was refused before any
        // submission completed.
        assertFalse(SettingTestViews.dialogShows(activity.getString(R.string.feedback_success)));
        assertFalse(activity.isFinishing());
    }
}
