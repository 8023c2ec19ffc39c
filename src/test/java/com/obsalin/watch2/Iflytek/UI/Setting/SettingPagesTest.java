/*
 * Covers two small settings screens with a logged-in user. On the about screen, the information
 * entry opens the information page. On the debug screen, the switch flips the
 * APP_SP_KEY_IS_SHOW_TRACK preference and its on/off image together.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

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
public class SettingPagesTest {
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
    public void aboutLeadsToTheInformationPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about), ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        // The click handler is called with a null view, and the started intent is then read from
        // the shadow.
        about.onClickLlInformation(null);
        assertEquals(InformationActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // The information page is built separately, because Robolectric does not launch the
        // recorded intent.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals(information.getString(R.string.login_agent_about),
                ((TextView) information.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void debugSwitchTogglesTheShowTrackPreference() {
        // Starting from false fixes the switch's first state, so the off image is expected when
        // the screen opens.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_SHOW_TRACK", false);
        DebugConfigActivity activity = Robolectric.buildActivity(DebugConfigActivity.class).setup().get();
        ImageView switchView = activity.findViewById(R.id.iv_on_off);
        // getCreatedFromResId tells which drawable resource the image view currently holds.
        assertEquals(R.drawable.ic_slide_off, shadowOf(switchView.getDrawable()).getCreatedFromResId());

        // Each click stores the flipped value and swaps the image.
        switchView.performClick();
        assertTrue(PreferenceUtil.getBoolean("APP_SP_KEY_IS_SHOW_TRACK", false));
        assertEquals(R.drawable.ic_slide_on, shadowOf(switchView.getDrawable()).getCreatedFromResId());

        switchView.performClick();
        // With a default of true, a false reading can only come from the stored value.
        assertFalse(PreferenceUtil.getBoolean("APP_SP_KEY_IS_SHOW_TRACK", true));
    }
}
