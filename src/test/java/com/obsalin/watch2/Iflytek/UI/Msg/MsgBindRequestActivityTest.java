/*
 * Drives the bind-request screen under Robolectric against a local test server. setUp starts the
 * app, logs in, marks it as in the foreground and loads the bind requests into the model, all
 * before any activity is built, so each test's new activity lists the requests at once. The list
 * and rows helpers lay the RecyclerView out at a fixed size and read each row back as a string.
 * texts flattens a dialog's text for assertions. Tests answer requests with the row buttons, wait
 * for the state text to appear, then fetch again and check what the model holds.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MsgBindRequestActivityTest {
    /**
     * Returned by AppHarness.startApp in setUp and stopped in tearDown after every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Fetched before any activity exists, because the first test asserts three rows straight
        // after setup() with no wait, and that only holds if the requests are already stored.
        fetchBindRequests();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Hands a TokenRequest to the shared model and waits through AppHarness.idleUntil until the
     * request reports done, so callers can read the model as soon as this returns.
     */
    private static void fetchBindRequests() throws InterruptedException {
        final TokenRequest request = new TokenRequest();
        AppManager.getInstance().getSharedModel().fetchBindRequests(request);
        AppHarness.idleUntil(request::isDone);
    }

    private static RecyclerView list(MsgBindRequestActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rcv_bind_requests);
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at 1080 by 1920 before use; without this getChildCount stays 0, and only the rows that
        // fit in that height exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows as "title|state", state empty while the buttons show. */
    private static List<String> rows(MsgBindRequestActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView state = (TextView) row.findViewById(R.id.txt_bind_state);
            // A hidden state text counts as empty, so an unanswered row reads "title|", as in the
            // first assertion of each test.
            rows.add(((TextView) row.findViewById(R.id.txt_bind_title)).getText() + "|"
                    + (state.getVisibility() == View.VISIBLE ? state.getText() : ""));
        }
        return rows;
    }

    /**
     * Concatenates, depth first, the text of every TextView under view, each followed by ';';
     * views that are neither TextView nor ViewGroup add nothing, and the result also serves as the
     * assertion message so a failure prints what the toast said.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void requestsOfEveryWatchAreAcceptedOrRejected() throws Exception {
        final MsgBindRequestActivity activity = Robolectric.buildActivity(MsgBindRequestActivity.class).setup().get();
        assertEquals("Bind requests", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(3, rows(activity).size());
        assertEquals("Aunt Zhao (Aunt) asked to bind Amy|", rows(activity).get(0));
        // The empty-list text stays hidden while requests exist; the last test checks the opposite
        // case.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_bind_msg).getVisibility());

        // Answers reach the server asynchronously, so each click is followed by a wait until that
        // row shows its state text, not by an immediate assertion.
        list(activity).getChildAt(0).findViewById(R.id.btn_bind_accept).performClick();
        AppHarness.idleUntil(() -> rows(activity).get(0).endsWith("|Accepted"));
        list(activity).getChildAt(1).findViewById(R.id.btn_bind_reject).performClick();
        AppHarness.idleUntil(() -> rows(activity).get(1).endsWith("|Rejected"));

        // The states are read back after a fresh fetch, so the values checked are what the server
        // returns after both answers, not only what the screen changed.
        fetchBindRequests();
        List<BindRequestInfo> stored = AppManager.getInstance().getMsgModel().getAllBindRequestList();
        assertEquals(0, stored.get(0).getBindState());
        assertEquals(2, stored.get(1).getBindState());
        assertEquals(1, stored.get(2).getBindState());
    }

    @Test
    public void requestAnsweredElsewhereShowsTheError() throws Exception {
        // The activity is built first, so its rows still show their buttons after request 303 is
        // answered through the model by another client.
        final MsgBindRequestActivity activity = Robolectric.buildActivity(MsgBindRequestActivity.class).setup().get();
        final TokenRequest elsewhere = new TokenRequest();
        AppManager.getInstance().getMsgModel().requestHandleBind(elsewhere, 303, 2);
        AppHarness.idleUntil(elsewhere::isDone);

        list(activity).getChildAt(0).findViewById(R.id.btn_bind_accept).performClick();
        // The error shows as a CustomToast dialog, so the wait polls Robolectric's latest dialog
        // until it is one.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomToast);
        Dialog toast = ShadowDialog.getLatestDialog();
        // The toast must contain the server code [10010], and the first row keeps its buttons
        // (empty state) because the answer failed.
        assertTrue(texts(toast.getWindow().getDecorView()), texts(toast.getWindow().getDecorView()).contains("[10010]"));
        assertEquals("Aunt Zhao (Aunt) asked to bind Amy|", rows(activity).get(0));
    }

    @Test
    public void noRequestsShowsTheEmptyText() throws Exception {
        // Replaces the requests fetched in setUp with an empty list before the activity is
        // created, so the screen starts with nothing to show.
        AppManager.getInstance().getMsgModel().saveBindRequestList(new ArrayList<BindRequestInfo>());
        MsgBindRequestActivity activity = Robolectric.buildActivity(MsgBindRequestActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_bind_msg).getVisibility());
        assertEquals(0, rows(activity).size());
    }
}
