/*
 * Checks that SetMapTypeActivity opens with the normal type ticked and that tapping the other
 * type's layout moves the tick. Tapping the title's right button then saves the choice as map type
 * 1 and finishes the activity. A second activity built afterwards has to show the saved type, so
 * the choice outlives the first screen.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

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

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetMapTypeActivityTest {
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
    public void theChosenTypeIsSavedAndShownAgain() {
        SetMapTypeActivity activity = Robolectric.buildActivity(SetMapTypeActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.normal_map_type)).isChecked());

        // Tapping the layout only changes the ticks; the map model is read only after the title
        // button has been tapped.
        activity.findViewById(R.id.st_map_layout).performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.normal_map_type)).isChecked());
        activity.findViewById(R.id.title_right_text).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, AppManager.getInstance().getMapModel().getMapType());

        // A fresh activity has to tick the type that was saved as 1 and leave the normal box
        // unticked.
        SetMapTypeActivity again = Robolectric.buildActivity(SetMapTypeActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.st_map_type)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.normal_map_type)).isChecked());
    }
}
