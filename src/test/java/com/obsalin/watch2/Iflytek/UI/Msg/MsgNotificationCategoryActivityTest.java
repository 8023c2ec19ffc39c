/*
 * Exercises the screen that lists one notification category, chosen by an int Intent extra,
 * including the bind-request list opened with 100. setUp fetches the unread messages into the
 * database as the notification centre would. Helpers then open the screen, lay out and read its
 * rows, count the unread messages of watch w2001 per category, and find and click text in the
 * latest dialog. Tests follow a row click to the recorded detail Intent and build that detail
 * screen, run bulk actions through the title button's dialog, and answer bind requests. Results
 * are confirmed by fetching again from the test server, and tearDown clears the simulated geocoder
 * places before stopping the server.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MsgNotificationCategoryActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Messages are stored before any screen opens, so tests can assert rows right after
        // setup() without waiting.
        fetchMessages();
    }

    /** The messages reach the database as the notification centre fetches them. */
    private static void fetchMessages() throws InterruptedException {
        final TokenRequest request = new TokenRequest();
        AppManager.getInstance().getMsgModel().requestUnreadMsg(request);
        AppHarness.idleUntil(request::isDone);
    }

    @After
    public void tearDown() {
        // Clears the places registered with GeoCoder.simulatePlace so they do not carry into later
        // tests.
        GeoCoder.reset();
        server.stop();
    }

    /**
     * Builds the screen through create, start and resume with the category as an int extra, the
     * same key the notification centre sends.
     */
    private static MsgNotificationCategoryActivity open(int category) {
        Intent intent = new Intent().putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", category);
        return Robolectric.buildActivity(MsgNotificationCategoryActivity.class, intent).setup().get();
    }

    private static RecyclerView list(MsgNotificationCategoryActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Laying the list out at a fixed size is what makes the RecyclerView create the row views
        // read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows as "title|state" (state: the unread dot, or a request's state text). */
    private static List<String> rows(MsgNotificationCategoryActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView state = (TextView) row.findViewById(R.id.state_view);
            // Bind-request rows have a state_view and show its text when visible. Other rows have
            // none, so their mark comes from the unread icon and reads "unread" or empty.
            String mark = state != null
                    ? (state.getVisibility() == View.VISIBLE ? state.getText().toString() : "")
                    : (row.findViewById(R.id.unread_icon).getVisibility() == View.VISIBLE ? "unread" : "");
            rows.add(((TextView) row.findViewById(R.id.title_view)).getText() + "|" + mark);
        }
        return rows;
    }

    /**
     * Counts the unread messages of watch w2001 over every type that MsgInfo maps to the category,
     * read from the shared list model rather than from the screen.
     */
    private static int unread(int category) {
        return AppManager.getInstance().getSharedListModel().getUnreadMsgCountByType("w2001",
                MsgInfo.getTypeListByCategory(category));
    }

    /**
     * Searches depth first for the first visible TextView whose text equals text exactly. Only the
     * view's own visibility is checked, not its parents', and null comes back when nothing
     * matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // If no visible text matches, findText returns null and the click throws, which fails the
        // test.
        findText(dialog.getWindow().getDecorView(), text).performClick();
    }

    private static boolean errorDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An error counts as shown only while the latest dialog is a CommonDialog that is still
        // showing.
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    @Test
    public void textMessageOpensAndIsMarkedRead() throws Exception {
        MsgNotificationCategoryActivity activity = open(MsgInfo.CATEGORY_SOS_TASK);
        assertEquals("SOS and tasks", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Both SOS and task messages start unread, with the task message in the first row.
        assertEquals(2, rows(activity).size());
        assertEquals("Tom finished the task: Read for 20 minutes|unread", rows(activity).get(0));
        assertEquals("Tom pressed the SOS button|unread", rows(activity).get(1));

        // The click marks the message read at once: the unread count is checked with no wait and
        // drops from 2 to 1.
        list(activity).getChildAt(0).performClick();
        assertEquals(1, unread(MsgInfo.CATEGORY_SOS_TASK));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgNotificationTextDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail Intent carries the whole MsgInfo as a Serializable extra, and its id
        // identifies the clicked message.
        assertEquals("5004", ((MsgInfo) next.getSerializableExtra("INTENT_KEY_MSG_INFO")).getId());

        // Building the detail screen from the recorded Intent shows the category title and the
        // message title taken from that extra.
        MsgNotificationTextDetailActivity detail = Robolectric.buildActivity(MsgNotificationTextDetailActivity.class, next).setup().get();
        assertEquals("SOS and tasks", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Tom finished the task: Read for 20 minutes",
                ((TextView) detail.findViewById(R.id.tv_msg_title)).getText().toString());
    }

    @Test
    public void positionMessageShowsMapAndAddress() throws Exception {
        // A message with location data is saved straight into the shared list model, so no server
        // fetch is needed to list it.
        MsgInfo located = new MsgInfo();
        located.setId("5010");
        located.setWatchId("w2001");
        located.setType(51);
        located.setTitle("Tom arrived at school");
        located.setTime("2026-12-16 10:00:00");
        // The data JSON holds the latitude and longitude as strings and the accuracy as a number;
        // the detail screen's address lookup, accuracy text and map circle all come from it.
        located.setData("{\"location\":{\"lat\":\"31.2\",\"lon\":\"121.4\",\"accuracy\":30,"
                + "\"location_type\":1,\"time\":\"2026-12-16 10:00:00\"}}");
        AppManager.getInstance().getSharedListModel().saveMsgNotifications(Collections.singletonList(located));
        // Registers an address for exactly the coordinates in the JSON, so the detail screen's
        // reverse lookup answers with Test Road 1.
        GeoCoder.simulatePlace(new LatLng(31.2, 121.4), "Test Road 1");

        MsgNotificationCategoryActivity activity = open(MsgInfo.CATEGORY_SYSTEM);
        assertEquals("Tom arrived at school|unread", rows(activity).get(0));
        list(activity).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgNotificationPositionDetailActivity.class.getName(), next.getComponent().getClassName());

        final MsgNotificationPositionDetailActivity detail =
                Robolectric.buildActivity(MsgNotificationPositionDetailActivity.class, next).setup().get();
        final TextView typeView = (TextView) detail.findViewById(R.id.msg_type);
        // The address arrives asynchronously, so the test waits until msg_type shows it before
        // checking the other views.
        AppHarness.idleUntil(() -> "Test Road 1".equals(typeView.getText().toString()));
        assertEquals("Tom arrived at school", ((TextView) detail.findViewById(R.id.msg_title)).getText().toString());
        // The detail line joins the location label, the looked-up address and the 30 m accuracy
        // from the JSON.
        assertEquals("GPS | Test Road 1 (within 30 m)", ((TextView) detail.findViewById(R.id.msg_detail)).getText().toString());
        MapView map = (MapView) ((FrameLayout) detail.findViewById(R.id.map_frame_layout)).getChildAt(0);
        // The MapView placed in map_frame_layout must hold one marker at the message's longitude
        // and a circle whose radius equals the accuracy of 30.
        assertEquals(1, map.getMarkers().size());
        assertEquals(121.4, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(30, map.getCircles().get(0).getRadius());
    }

    @Test
    public void marksAllReadThenDeletesAllAndTheNextFetchKeepsBoth() throws Exception {
        MsgNotificationCategoryActivity activity = open(MsgInfo.CATEGORY_SOS_TASK);
        // The title button opens a dialog of bulk actions for the category.
        activity.findViewById(R.id.title_action_button).performClick();
        clickInDialog("Mark all read");
        // Fetching after the action checks that it lasts: the server must keep the messages read,
        // or the unread count would rise above 0 again.
        fetchMessages();
        assertEquals(0, unread(MsgInfo.CATEGORY_SOS_TASK));
        // With nothing unread, the second row, which was unread before, now has an empty mark.
        assertEquals("Tom pressed the SOS button|", rows(activity).get(1));

        activity.findViewById(R.id.title_action_button).performClick();
        clickInDialog("Delete all");
        // Delete all asks for confirmation, so OK is clicked in a second dialog.
        clickInDialog("OK");
        fetchMessages();
        // After a fresh fetch the list and the database both stay empty; the empty view shows, and
        // the title button hides because nothing is left to act on.
        assertEquals(0, rows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_action_button).getVisibility());
        assertEquals(0, AppManager.getInstance().getSharedListModel().getMsgNotifications("w2001",
                MsgInfo.getTypeListByCategory(MsgInfo.CATEGORY_SOS_TASK)).size());
        // other categories keep theirs
        assertEquals(1, unread(MsgInfo.CATEGORY_BATTERY));
    }

    /**
     * Loads the bind requests before open(100), so the category screen finds them when it is
     * created.
     */
    private static void fetchBindRequests() throws InterruptedException {
        final TokenRequest request = new TokenRequest();
        AppManager.getInstance().getSharedModel().fetchBindRequests(request);
        AppHarness.idleUntil(request::isDone);
    }

    @Test
    public void bindRequestsAreAcceptedAndRejected() throws Exception {
        fetchBindRequests();
        final MsgNotificationCategoryActivity activity = open(100);
        // Both requests of watch w2001 start unanswered, so their marks are empty.
        assertEquals("Uncle Wang asked to bind Tom|", rows(activity).get(0));
        assertEquals("Grandma Li asked to bind Tom|", rows(activity).get(1));

        // The row's action button opens a dialog offering Accept and Reject. The answer goes to
        // the server asynchronously, so the test waits for the row's state text.
        list(activity).getChildAt(0).findViewById(R.id.action_button).performClick();
        clickInDialog("Accept");
        AppHarness.idleUntil(() -> rows(activity).get(0).endsWith("|Accepted"));
        list(activity).getChildAt(1).findViewById(R.id.action_button).performClick();
        clickInDialog("Reject");
        AppHarness.idleUntil(() -> rows(activity).get(1).endsWith("|Rejected"));

        // the server keeps the answers
        fetchBindRequests();
        // Read for w2001 after the fetch, so the asserted states are the ones the server returned.
        List<BindRequestInfo> stored = AppManager.getInstance().getMsgModel().getBindRequestList("w2001");
        assertEquals(2, stored.get(0).getBindState());
        assertEquals(1, stored.get(1).getBindState());
    }

    @Test
    public void requestHandledElsewhereShowsError() throws Exception {
        fetchBindRequests();
        final MsgNotificationCategoryActivity activity = open(100);
        // another admin phone accepts request 302 first
        final TokenRequest elsewhere = new TokenRequest();
        // Answering through the model after the screen has opened leaves the screen's row still
        // showing its action button.
        AppManager.getInstance().getMsgModel().requestHandleBind(elsewhere, 302, 1);
        AppHarness.idleUntil(elsewhere::isDone);

        list(activity).getChildAt(0).findViewById(R.id.action_button).performClick();
        clickInDialog("Reject");
        // The failed reject shows a CommonDialog. The stored state at index 1 stays 0 and the
        // first row keeps its action button.
        AppHarness.idleUntil(MsgNotificationCategoryActivityTest::errorDialogShowing);
        assertEquals(0, AppManager.getInstance().getMsgModel().getBindRequestList("w2001").get(1).getBindState());
        assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.action_button).getVisibility());
    }

    @Test
    public void deletesAllRequestsOfTheWatch() throws Exception {
        fetchBindRequests();
        final MsgNotificationCategoryActivity activity = open(100);
        // Deleting bind requests also goes through the title button, then a confirmation.
        activity.findViewById(R.id.title_action_button).performClick();
        clickInDialog("Delete all");
        clickInDialog("OK");
        // The rows disappear once the delete completes, so the test waits for an empty list.
        AppHarness.idleUntil(() -> rows(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        fetchBindRequests();
        // After a fresh fetch only w2001's requests are gone, while w2002 keeps its single
        // request, so the delete is limited to the watch shown.
        assertEquals(0, AppManager.getInstance().getMsgModel().getBindRequestList("w2001").size());
        assertEquals(1, AppManager.getInstance().getMsgModel().getBindRequestList("w2002").size());
    }
}
