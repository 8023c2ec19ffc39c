/*
 * Checks three things about TrackChooseDateActivity. Its year, month and day wheels open on the
 * date passed in the intent, and the day stays inside the chosen month when the month or year
 * changes. The confirm button then returns the final date with RESULT_OK under the same extra key
 * and finishes the activity.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackChooseDateActivityTest {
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
    public void chosenDateIsReturnedWithTheDayKeptInsideTheMonth() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackChooseDateActivity.class)
                .putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", "2024-03-31");
        TrackChooseDateActivity activity = Robolectric.buildActivity(TrackChooseDateActivity.class, intent).setup().get();
        WheelView year = activity.findViewById(R.id.year);
        WheelView month = activity.findViewById(R.id.month);
        WheelView day = activity.findViewById(R.id.day);
        // the wheels open on the date given
        assertEquals(2024 - 1900, year.getCurrentItem());
        assertEquals(2, month.getCurrentItem());
        assertEquals(30, day.getCurrentItem());

        // February of a leap year has 29 days: the 31st becomes the 29th, and 2023 makes it the 28th
        month.setCurrentItem(1);
        assertEquals(29, day.getViewAdapter().getItemsCount());
        // Index 28 is the 29th, because the 31st is clamped to the last day of February in a leap
        // year.
        assertEquals(28, day.getCurrentItem());
        year.setCurrentItem(2023 - 1900);
        // 2023 is not a leap year, so the day drops again to index 27, which is the 28th.
        assertEquals(27, day.getCurrentItem());

        activity.findViewById(R.id.tv_titlebar_right).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is written back as yyyy-MM-dd, with the month and day padded to two digits.
        assertEquals("2023-02-28", shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE"));
        assertTrue(activity.isFinishing());
    }
}
