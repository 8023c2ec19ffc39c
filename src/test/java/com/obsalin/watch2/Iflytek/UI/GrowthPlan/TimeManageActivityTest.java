/*
 * Opens the older growth home directly with a watch id in its intent and lists today's tasks from
 * the server. Each row in the schedule list is turned into a "title|reward|state" string, so the
 * whole list can be compared in one assert. The screen draws only after a growth information
 * request goes through the app's model, and idleUntil waits for the three rows.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The older variant of the growth home: nothing in the app starts it, the host can. */
@RunWith(RobolectricTestRunner.class)
public class TimeManageActivityTest {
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

    private static List<String> tasks(TimeManageActivity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : GrowthTestViews.rows((RecyclerView) activity.findViewById(R.id.b_schedule_list))) {
            // State is "confirm" when the action button shows, and the status text otherwise. So
            // Brush teeth, X2 with a visible button gives "Brush teeth|X2|confirm".
            rows.add(GrowthTestViews.text(row, R.id.b_title) + "|" + GrowthTestViews.text(row, R.id.b_reward) + "|"
                    + (row.findViewById(R.id.b_action).getVisibility() == View.VISIBLE ? "confirm" : GrowthTestViews.text(row, R.id.b_status)));
        }
        return rows;
    }

    @Test
    public void showsTodaysTasksOfTheWatchItIsStartedFor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeManageActivity.class);
        // The watch comes from this extra alone, not from the app's current watch.
        intent.putExtra("INTENT_KEY_WATCH_ID", "w2001");
        TimeManageActivity activity = Robolectric.buildActivity(TimeManageActivity.class, intent).setup().get();
        // on, as the server says, the screen waits for the schedule to change: the growth
        // information fires it
        AppManager.getInstance().getGrowthPlanModel().requestGrowthInfo(new TokenRequest());
        AppHarness.idleUntil(() -> tasks(activity).size() == 3);

        assertEquals("[Brush teeth|X2|confirm, Tidy the desk|X3|confirm, Practise piano|X5|Unfinished]", tasks(activity).toString());
        // The ready bar shows because tasks are waiting to be confirmed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_status_bar_task_is_ready).getVisibility());
    }
}
