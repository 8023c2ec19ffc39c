/*
 * Drives the watch-change flow from start to finish under Robolectric. The change helper opens the
 * data-selection screen for a bind code, clicks one listed entry, presses the assistant's action
 * button and builds the result screen from the intent the assistant starts. setUp starts the app
 * and its server, logs in and polls the watch list before any test runs, so the selection screen
 * can list the account's backups beside its bound watches. The tests then check the result text
 * and the watch model: which watch ids exist, under which name, and whether backups remain.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Changing to a new watch: pick the data to keep (a bound watch or a backup of the account), send
 * the change request for the new watch's bind code, and see the result.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchChangeTest {
    /**
     * Returned by AppHarness.startApp in setUp and stopped in tearDown, so each test gets its own
     * server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // the watch list poll brings the account's backups along
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
        // Blocks until the poll completes. Without this wait the selection screen could be built
        // before the backups reach the model, and the three-row check in change would fail.
        AppHarness.idleUntil(request::isDone);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Picks the entry named on the data screen and runs the assistant's request to its result. */
    private static WatchChangeResultActivity change(String bindCode, String entry) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectWatchChangeDataActivity.class);
        intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
        SelectWatchChangeDataActivity select = Robolectric.buildActivity(SelectWatchChangeDataActivity.class, intent).setup().get();
        RecyclerView list = select.findViewById(R.id.recycler_view);
        // A RecyclerView under Robolectric has no child views until it is measured and laid out,
        // so the list gets a fixed 1080 by 1920 box before its rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // backups first, then the bound watches
        assertEquals(3, list.getChildCount());
        // Row 0 must be the backup named Ben, which the second test later picks.
        assertEquals("Ben", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // findText returns the TextView that holds the name, and the click is sent to that view's
        // parent row rather than to the text itself.
        View item = WatchUnbindTest.findText(list, entry);
        ((View) item.getParent()).performClick();

        // The assistant is built from the exact intent the selection screen started, so it gets
        // whatever extras that screen put on it.
        WatchChangeAssistantActivity assistant = Robolectric.buildActivity(WatchChangeAssistantActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        assistant.findViewById(R.id.btnAction).performClick();
        // The one-element array lets the lambda store the intent it polls for, because a lambda
        // cannot assign a local variable. The wait ends once the assistant has started another
        // activity.
        Intent[] started = new Intent[1];
        AppHarness.idleUntil(() -> (started[0] = shadowOf(assistant).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(WatchChangeResultActivity.class, started[0]).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changingTheCurrentWatchMovesItsDataToTheNewWatch() throws InterruptedException {
        // BIND-W3001 stands for the new watch w3001. Choosing Tom, the bound watch w2001, moves
        // that watch over: w3001 appears named Tom and w2001 leaves the model.
        WatchChangeResultActivity result = change("BIND-W3001", "Tom");

        assertEquals(result.getString(R.string.watch_change_result_success), text(result, R.id.tvResult));
        // The result screen can show before the model holds w3001, so the test polls for it before
        // reading it.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchManagerModel().getWatch("w3001") != null);
        WatchInfo changed = AppManager.getInstance().getWatchManagerModel().getWatch("w3001");
        assertEquals("Tom", changed.getName());
        assertNull(AppManager.getInstance().getWatchManagerModel().getWatch("w2001"));
    }

    @Test
    public void aBackupMovesToTheNewWatchAndLeavesTheBackups() throws InterruptedException {
        // Ben is the backup row. Restoring it onto w3001 empties the backup list, and unlike the
        // previous test it leaves w2001 bound.
        WatchChangeResultActivity result = change("BIND-W3001", "Ben");

        assertEquals(result.getString(R.string.watch_change_result_success), text(result, R.id.tvResult));
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchManagerModel().getWatch("w3001") != null);
        assertEquals("Ben", AppManager.getInstance().getWatchManagerModel().getWatch("w3001").getName());
        assertTrue(AppManager.getInstance().getWatchManagerModel().getWatchBackupList().isEmpty());
        assertTrue(AppManager.getInstance().getWatchManagerModel().getWatch("w2001") != null);
    }

    @Test
    public void aNewWatchWithAnotherAdministratorIsRefused() throws InterruptedException {
        // With BIND-W3002 the result screen must show the already-bound-to-another-user text, and
        // w2001 must stay in the model.
        WatchChangeResultActivity result = change("BIND-W3002", "Tom");

        assertEquals(result.getString(R.string.request_watch_change_device_already_bind_other_user), text(result, R.id.tvResult));
        assertTrue(AppManager.getInstance().getWatchManagerModel().getWatch("w2001") != null);
        // back leaves a refused result; only a success keeps the user on it
        result.onBackPressed();
        assertTrue(result.isFinishing());
    }

    @Test
    public void addingWithoutOldDataOpensTheBindScreenForTheCode() {
        // Builds the selection screen directly instead of going through change, because this path
        // never reaches the assistant.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectWatchChangeDataActivity.class);
        intent.putExtra("INTENT_KEY_BIND_CODE", "BIND-W3001");
        SelectWatchChangeDataActivity select = Robolectric.buildActivity(SelectWatchChangeDataActivity.class, intent).setup().get();
        // The tv_action button must forward the same bind code to WatchBindActivity, with 0 in the
        // bind type extra.
        select.findViewById(R.id.tv_action).performClick();

        Intent started = shadowOf(select).getNextStartedActivity();
        assertEquals(WatchBindActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BIND-W3001", started.getStringExtra("INTENT_KEY_BIND_CODE"));
        assertEquals(0, started.getIntExtra("INTENT_KEY_BIND_TYPE", -1));
    }
}
