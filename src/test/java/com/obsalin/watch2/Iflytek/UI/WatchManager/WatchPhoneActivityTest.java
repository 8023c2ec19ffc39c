/*
 * Tests the watch phone number editor under Robolectric. The editor opens with a number passed in
 * the intent and strips separators as text is entered. On done it either finishes with RESULT_OK
 * and the cleaned number as a result extra, or shows a CommonDialog and stays open. assertRefused
 * presses done, finds the expected message in the dialog's view tree, dismisses the dialog and
 * checks that no result was set.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WatchPhoneActivityTest {
    /**
     * Returned by AppHarness.startApp and stopped after each test.
     */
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
     * Builds the editor with the starting number under INTENT_KEY_WATCH_PHONE, the same key the
     * test later reads the result from.
     */
    private static WatchPhoneActivity open(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchPhoneActivity.class)
                .putExtra("INTENT_KEY_WATCH_PHONE", phone);
        return Robolectric.buildActivity(WatchPhoneActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search for a TextView whose whole text equals text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Done is refused with the error dialog naming the message, and nothing is returned. */
    private static void assertRefused(WatchPhoneActivity activity, int message) {
        activity.findViewById(R.id.iv_done).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(message)));
        // Dismissing and then running the main looper lets any pending dismiss handling run before
        // the finish check.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // A null result intent means no result data was ever set.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void editedNumberIsReturnedWithoutSeparators() {
        WatchPhoneActivity activity = open("13800138000");
        EditText phone = activity.findViewById(R.id.et_watch_phone);
        assertEquals("13800138000", phone.getText().toString());

        // Spaces and dashes are removed as soon as the text is set, while the leading plus is
        // kept. So +86 139-0013 9000 already reads +8613900139000 before done is pressed.
        phone.setText("+86 139-0013 9000");
        assertEquals("+8613900139000", phone.getText().toString());
        activity.findViewById(R.id.iv_done).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("+8613900139000", shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_WATCH_PHONE"));
    }

    @Test
    public void emptyOrTooShortNumberIsRefused() {
        // An empty starting number gives the empty message. The lone plus set next is not empty,
        // yet it gives the invalid-number message.
        WatchPhoneActivity activity = open("");
        assertRefused(activity, R.string.watch_phone_empty);

        ((EditText) activity.findViewById(R.id.et_watch_phone)).setText("+");
        assertRefused(activity, R.string.phone_number_invalid);
    }
}
