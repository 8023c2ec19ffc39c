/*
 * Hosts WatchSwitchDialog in a bare FragmentActivity, after the app is started and logged in, and
 * drives it the way MainActivity shows it. open first removes the same dialog instance and then
 * calls showWatchList, so one object can be shown, dismissed and shown again within a test. list
 * lays out the RecyclerView so its rows exist, and row, names, choose and marked find and click
 * rows by their name text. The tests check the order of watches, the current-watch mark, that a
 * choice changes the current watch id only when another watch is picked, and that add-watch starts
 * CaptureActivity.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The watch switch dialog, hosted as MainActivity hosts it: shown, removed, shown again. */
@RunWith(RobolectricTestRunner.class)
public class WatchSwitchDialogTest {
    private StandInServer server;
    private FragmentActivity activity;
    private WatchSwitchDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // A plain FragmentActivity serves as host. The dialog is created once per test and reused
        // by every open.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog = WatchSwitchDialog.newInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As MainActivity.onClickRlCurrentDevice does it. */
    private void open() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The remove is committed before showing, so the same instance can be added again even if
        // an earlier dismissal is still queued. executePendingTransactions applies both, and
        // idling the looper runs any posted work.
        manager.beginTransaction().remove(dialog).commit();
        dialog.showWatchList(manager, "switch", true, true);
        manager.executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        RecyclerView list = dialog.getDialog().findViewById(R.id.rv_watch_list);
        // Measured at exactly 480 wide and at most 800 high, then laid out, so the RecyclerView
        // creates its row views. It is redone on each lookup so the rows follow the latest data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.tv_watch_name)).getText().toString())) {
                return child;
            }
        }
        // Throwing rather than returning null makes a missing row fail with its name.
        throw new AssertionError("no row " + name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_watch_name)).getText().toString());
        }
        return names;
    }

    private void choose(String name) {
        row(name).performClick();
        // The choice closes the dialog through a fragment transaction. Executing it and idling
        // settles isAdded and the current watch id before the asserts.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    private boolean marked(String name) {
        return row(name).findViewById(R.id.iv_watch_current).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsBothWatchesAndChoosingAmyMakesHerCurrent() {
        open();
        assertTrue(dialog.getDialog().isShowing());
        // Tom is listed first and is the only watch marked, as w2001 is current after login.
        assertEquals(List.of("Tom", "Amy"), names());
        assertTrue(marked("Tom"));
        assertFalse(marked("Amy"));

        choose("Amy");

        // w2002 is Amy's id, and the dialog has removed itself after the choice.
        assertEquals("w2002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void shownAgainMarksTheNewCurrentWatch() {
        open();
        // Shown again before the looper delivers the first showing's dismissal.
        row("Amy").performClick();
        // Only the transactions are executed, not the looper, so the second open runs while the
        // first showing's dismissal is still pending.
        activity.getSupportFragmentManager().executePendingTransactions();

        open();
        assertTrue(dialog.getDialog().isShowing());
        // The reopened list marks Amy, so the mark follows the current watch and not the first
        // showing's rows.
        assertTrue(marked("Amy"));
        assertFalse(marked("Tom"));
    }

    @Test
    public void choosingTheCurrentWatchOnlyCloses() {
        List<Integer> changes = new ArrayList<>();
        // Collects every id the change subject emits. Choosing the watch that is already current
        // must emit nothing and still close the dialog.
        AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject().subscribe(changes::add);
        open();
        choose("Tom");

        assertEquals("w2001", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        assertTrue(changes.isEmpty());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void addWatchOpensTheScan() {
        open();
        View add = dialog.getDialog().findViewById(R.id.tv_add_watch);
        assertEquals(View.VISIBLE, add.getVisibility());

        // The started CaptureActivity is read back from the host's queue of started intents.
        add.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
    }
}
