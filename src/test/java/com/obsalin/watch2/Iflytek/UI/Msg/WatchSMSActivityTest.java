/*
 * Tests the watch's short-message screen, opened directly with an INTENT_KEY_WATCH_ID extra for
 * w2001 against a local test server. setUp also fetches the watch's contacts so senders can be
 * shown by name. Helpers lay out the load-more list, count its adapter items and read the visible
 * message rows. pullAllFromScratch releases the message model and pulls every server page, which
 * lets tests confirm a delete on the server. Tests wait for all ALL messages, then exercise
 * pull-to-refresh, paging from storage on scroll, and deletion in edit mode with a confirmation
 * dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The short messages Tom's watch received (nothing in the app starts the screen, so it is started
 * as the host would, with the watch id): pulled from the server page by page, senders named from
 * the watch's contacts, older ones loaded on scrolling, selected ones deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSMSActivityTest {
    /** 820 daily reports of the carrier and 3 listed messages. */
    private static final int ALL = 823;

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Contacts are loaded before any screen opens, so a known sender shows as a contact name
        // such as Mum, while other senders appear as their numbers.
        final TokenRequest contacts = new TokenRequest();
        AppManager.getInstance().getContactsModel().fetchContacts(contacts);
        AppHarness.idleUntil(contacts::isDone);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and destroy one
     * screen before opening another.
     */
    private static ActivityController<WatchSMSActivity> open() {
        Intent intent = new Intent().putExtra("INTENT_KEY_WATCH_ID", "w2001");
        return Robolectric.buildActivity(WatchSMSActivity.class, intent).setup();
    }

    private static LoadMoreRecyclerView list(WatchSMSActivity activity) {
        LoadMoreRecyclerView list = (LoadMoreRecyclerView) activity.findViewById(R.id.msg_list_sms);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static int count(WatchSMSActivity activity) {
        // The adapter count includes a footer row when one is shown: 801 after reopening is 800
        // messages plus the load-more footer.
        return list(activity).getAdapter().getItemCount();
    }

    /** The visible rows as "title|content". */
    private static List<String> rows(WatchSMSActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without txt_msg_title, such as the footer, are skipped, so only message rows
            // are returned.
            if (row.findViewById(R.id.txt_msg_title) != null) {
                rows.add(((TextView) row.findViewById(R.id.txt_msg_title)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.txt_sms_content)).getText());
            }
        }
        return rows;
    }

    private static String text(WatchSMSActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The model's short messages after pulling every page again, newest first. */
    private static List<MsgInfo> pullAllFromScratch() {
        // Releasing the model first and pulling until has_more_data is false makes the final query
        // reflect one full pull of the server's pages.
        AppManager.getInstance().getMsgModel().release();
        boolean more = true;
        while (more) {
            final TokenRequest request = new TokenRequest();
            AppManager.getInstance().getMsgModel().pullSmsList(request);
            // This method runs inside an idleUntil predicate, which cannot throw checked
            // exceptions, so an interruption is rethrown as an AssertionError.
            try {
                AppHarness.idleUntil(request::isDone);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            assertEquals(10000, request.resultCode);
            // Every page must succeed with 10000, and the loop ends on the first page whose
            // has_more_data is false.
            more = request.extras.get("has_more_data");
        }
        return AppManager.getInstance().getMsgModel().querySmsList(-2, -1000);
    }

    @Test
    public void refreshPullsEveryPageNewestFirstWithSenderNames() throws Exception {
        final WatchSMSActivity activity = open().get();
        // more than one page of the server: the screen pulls until it has them all
        AppHarness.idleUntil(() -> count(activity) == ALL);
        List<String> rows = rows(activity);
        // The three listed messages come first and the carrier's reports follow, highest-numbered
        // first; the third row shows the contact name.
        assertEquals("+8613900000009|Hello Tom, this is your teacher.", rows.get(0));
        assertEquals("10086|Your balance is 12.50.", rows.get(1));
        assertEquals("Mum|Please pick me up at 4 today.", rows.get(2));
        assertEquals("10086|Daily report 820", rows.get(3));
        // Each stored message this query returns must have state 1 once the screen has pulled
        // them.
        for (MsgInfo info : AppManager.getInstance().getMsgModel().querySmsList(-2, -5)) {
            assertEquals(1, info.getState());
        }

        // pull to refresh: nothing new, the spinner stops
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.sf_call_records);
        // SwipeRefreshLayout offers no public getter for its listener, so the private mListener
        // field is read by reflection and called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, so the wait below proves that the screen switched it
        // off after the refresh.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppHarness.idleUntil(() -> !refresh.isRefreshing());
        // A refresh with nothing new leaves the count at ALL and adds no duplicates.
        assertEquals(ALL, count(activity));
    }

    @Test
    public void olderMessagesLoadWhenTheListIsScrolledToItsEnd() throws Exception {
        ActivityController<WatchSMSActivity> first = open();
        AppHarness.idleUntil(() -> count(first.get()) == ALL);
        // The first screen is torn down once every message is stored, so the second open starts
        // from storage.
        first.pause().stop().destroy();

        // stored now: the screen shows a first page of 800 and a footer
        final WatchSMSActivity activity = open().get();
        assertEquals(801, count(activity));
        final LoadMoreRecyclerView list = list(activity);
        // Scrolls far down up to 100 times, re-laying out after each scroll so the list sees that
        // it reached its end and loads the next page. The bound ends the loop even if no more
        // pages ever load.
        for (int i = 0; i < 100 && count(activity) != ALL; i++) {
            list.scrollBy(0, 20000);
            list(activity);
        }
        assertEquals(ALL, count(activity));
        // Jumping to the last position and reading the laid-out rows shows the oldest message,
        // report 1, at the bottom.
        list.scrollToPosition(ALL - 1);
        List<String> rows = rows(activity);
        assertEquals("10086|Daily report 1", rows.get(rows.size() - 1));
    }

    @Test
    public void selectedMessageIsDeletedHereAndOnTheServer() throws Exception {
        final WatchSMSActivity activity = open().get();
        AppHarness.idleUntil(() -> count(activity) == ALL);
        assertEquals("Edit", text(activity, R.id.txt_header_action));
        // Edit mode shows a select-all toggle and a delete button that stays disabled until a row
        // is selected.
        activity.findViewById(R.id.txt_header_action).performClick();
        assertEquals("Select all", text(activity, R.id.txt_select_toggle));
        assertFalse(activity.findViewById(R.id.txt_item_delete).isEnabled());
        // nothing selected: the delete button does nothing
        activity.findViewById(R.id.txt_item_delete).performClick();
        assertEquals(ALL, count(activity));

        // Tapping a row in edit mode selects it, and the delete button's label counts the
        // selection.
        list(activity).getChildAt(0).performClick();
        assertEquals("Delete(1)", text(activity, R.id.txt_item_delete));
        activity.findViewById(R.id.txt_item_delete).performClick();
        // Once the dialog is confirmed, the row leaves the list at once and the header returns to
        // Edit.
        MsgActivityTest.clickInDialog("Delete");
        assertEquals(ALL - 1, count(activity));
        assertEquals("10086|Your balance is 12.50.", rows(activity).get(0));
        assertEquals("Edit", text(activity, R.id.txt_header_action));

        // the server dropped it: a pull from scratch no longer lists it (once the delete is through)
        AppHarness.idleUntil(() -> "9002".equals(pullAllFromScratch().get(0).getId()));
        // The fresh pull holds one message fewer than ALL.
        assertEquals(ALL - 1, AppManager.getInstance().getMsgModel().querySmsList(-2, -1000).size());
        assertTrue(AppManager.getInstance().getMsgModel().querySmsList(9002, 10).isEmpty());
    }
}
