/*
 * Checks the generic selection screen in single-choice and multi-choice mode. open builds the
 * intent from a title resource, the mode flag, the item list and the test's own preselection
 * extras, then sets the activity up. row lays the list out and returns one child. Each test clicks
 * rows, finishes the activity itself, and reads the result code and intent.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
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
     * Lays the list out at 1080 by 1920 before every lookup so the rows exist. position is a child
     * index, which matches the adapter position only while the list sits at the top and every row
     * fits, as with the two or three rows used here.
     */
    private static View row(SelectActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_select_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static SelectActivity open(boolean single, ArrayList<String> items, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.growth_select);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", single);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", items);
        // putExtras merges in the caller's preselection. This lets one helper serve both the
        // single position and the position list.
        intent.putExtras(extras);
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    @Test
    public void singleSelectReturnsTheTappedPosition() {
        SelectActivity activity = open(true, new ArrayList<>(Arrays.asList("English", "Chinese")),
                new Intent().putExtra("INTENT_KEY_SELECTED_POSITION", 0));
        assertEquals("Chinese", ((TextView) row(activity, 1).findViewById(R.id.item_choice_label)).getText().toString());

        row(activity, 1).performClick();
        // The result is read only after finish() is called, so the test does not rely on a click
        // closing the screen.
        activity.finish();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Position 0 was preselected and position 1 was tapped, so the result carries 1. A value
        // of -1 would mean the extra was absent.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("INTENT_KEY_SELECTED_POSITION", -1));
    }

    @Test
    public void multiSelectReturnsTheCheckedPositions() {
        SelectActivity activity = open(false, new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed")),
                new Intent().putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(0))));

        // Starting from {0}, tapping 2 adds it and tapping 0 removes it, so the returned list is
        // exactly [2].
        row(activity, 2).performClick();
        row(activity, 0).performClick();
        activity.finish();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(2), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST"));
    }
}
