/*
 * Checks the country dial-code picker. Tapping an entry returns its code, and touching a letter in
 * the side index scrolls the country list. The activity is built once per test in setUp, after the
 * server starts and the user logs in. laidOut gives a list a fixed size so that its rows exist
 * before the tests read them.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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
public class SelectCountryCodeActivityTest {
    private StandInServer server;
    private SelectCountryCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        activity = Robolectric.buildActivity(SelectCountryCodeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Measures and lays out the list with the given id at 1080 wide and the given height, then
     * returns it. The height decides how many rows get attached.
     */
    private static RecyclerView laidOut(Activity activity, int id, int height) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    /**
     * Reads the text of the TextView with this id inside a row. A row without that view throws a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEntryReturnsItsDialCode() {
        RecyclerView list = laidOut(activity, R.id.rv_country_list, 1920);
        // Row 0 is the "Common" header, which is why the Hong Kong entry checked next sits at
        // child 2.
        assertEquals("Common", text(list.getChildAt(0), R.id.tv_item_text));
        View hongKong = list.getChildAt(2);
        assertEquals("Hong Kong", text(hongKong, R.id.tv_item_text));
        assertEquals("+852", text(hongKong, R.id.tv_country_code));

        hongKong.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("+852", shadowOf(activity).getResultIntent().getCharSequenceExtra("INTENT_KEY_COUNTRY_CODE").toString());
    }

    @Test
    public void touchedLetterWithoutCountriesJumpsToTheNextLetter() {
        RecyclerView letters = laidOut(activity, R.id.rv_letter_index, 1920);
        // The index has one row per letter, starting at A, so 'X' - 'A' = 23 is X's child index.
        // This only holds if all letter rows fit on the 1920-high screen.
        View x = letters.getChildAt('X' - 'A');
        assertEquals("X", text(x, R.id.tv_item_text));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the vertical middle of the X row, with no move or up event, so
        // the jump must happen on touch down.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x.getLeft() + 1, (x.getTop() + x.getBottom()) / 2f, 0);
        letters.dispatchTouchEvent(down);

        // a short list, so that the header can come to the top
        RecyclerView list = laidOut(activity, R.id.rv_country_list, 200);
        // X has no countries, so the jump lands on the next letter: the first visible row is the Y
        // header, and the row after it is its first country.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("Y", text(list.getLayoutManager().findViewByPosition(first), R.id.tv_item_text));
        assertEquals("Yemen", text(list.getLayoutManager().findViewByPosition(first + 1), R.id.tv_item_text));
    }
}
