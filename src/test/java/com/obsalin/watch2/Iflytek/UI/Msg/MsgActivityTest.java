/*
 * Tests MsgActivity for watch w2001 against the app's server. It covers the combined list of
 * messages and bind requests newest first, marking them read, edit mode with selection and
 * deletion, answering bind requests, and the more menu. setUp fetches unread messages and bind
 * requests into the models before any activity opens, so the list has data from the start. The
 * helpers read rows by forcing a layout and find text anywhere in a dialog's view tree. They also
 * read stored notifications back, so deletions are checked in the models as well as on screen.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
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
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The message list of one watch (nothing in the app starts it, so it is started as the host
 * would, with the watch id): messages and bind requests, marking read, edit mode with selection
 * and batch delete, accepting a bind request.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // The returned list is ignored here; only the models that the fetch fills matter.
        fetchMessages();
        final TokenRequest requests = new TokenRequest();
        AppManager.getInstance().getSharedModel().fetchBindRequests(requests);
        AppHarness.idleUntil(requests::isDone);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<MsgInfo> fetchMessages() throws InterruptedException {
        final TokenRequest request = new TokenRequest();
        AppManager.getInstance().getMsgModel().requestUnreadMsg(request);
        AppHarness.idleUntil(request::isDone);
        // The request leaves the fetched messages in its extras under the key list.
        return request.extras.get("list");
    }

    private static MsgActivity open() throws InterruptedException {
        Intent intent = new Intent().putExtra("INTENT_KEY_WATCH_ID", "w2001");
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
        // The helper returns only once AppManager has a request manager.
        AppHarness.idleUntil(() -> AppManager.getInstance().getRequestManager() != null);
        return activity;
    }

    private static RecyclerView list(MsgActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_msg);
        // Measures and lays out the list at 1080 by 4000 pixels so that RecyclerView creates rows
        // for every item. Without a layout pass, getChildCount would read zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> rows(MsgActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title_view holds the text that the tests compare.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_view)).getText().toString());
        }
        return rows;
    }

    /**
     * Searches a view tree depth first for a TextView with exactly this text. It returns the first
     * match, or null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /**
     * Joins the text of every TextView under a view in tree order, each followed by a semicolon,
     * so that a toast's contents can be searched as one string.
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

    /** Clicks the text in the latest dialog, or the row around it that takes the click. */
    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = findText(dialog.getWindow().getDecorView(), text);
        // Climbs from the text to the nearest ancestor that has a click listener. If the text was
        // not found, view is null and this line throws a NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static String text(MsgActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (MsgInfo info : AppManager.getInstance().getSharedListModel().getMsgNotifications("w2001",
                Arrays.asList(1, 11, 21, 22, 50))) {
            ids.add(info.getId());
        }
        return ids;
    }

    @Test
    public void listShowsMessagesAndRequestsNewestFirstAndMarksThemRead() throws Exception {
        // w2001 has five unread messages before the list opens, and opening the list has to bring
        // that count to zero.
        assertEquals(5, AppManager.getInstance().getSharedListModel().getUnreadMsgCount("w2001"));
        MsgActivity activity = open();
        // Five messages, newest first, followed by the two bind requests.
        assertEquals(Arrays.asList("Tom's watch was updated to firmware 1.0.3",
                "Tom finished the task: Read for 20 minutes",
                "Tom pressed the SOS button",
                "Tom's watch battery is low (15%)",
                "Tom has been sitting still for a long time",
                "Uncle Wang asked to bind Tom",
                "Grandma Li asked to bind Tom"), rows(activity));
        assertEquals(0, AppManager.getInstance().getSharedListModel().getUnreadMsgCount("w2001"));
        // Opening the list also records 302 as the read request id for w2001.
        assertEquals(Long.valueOf(302), AppManager.getInstance().getMsgModel().getReadRequestIdMap().get("w2001"));
        // Amy's messages stay unread
        assertEquals(1, AppManager.getInstance().getSharedListModel().getUnreadMsgCount("w2002"));
    }

    @Test
    public void editModeDeletesTheSelectedMessageThenEverything() throws Exception {
        MsgActivity activity = open();
        // the product shows the notification settings, so edit mode is in the more menu
        assertEquals(View.GONE, activity.findViewById(R.id.text_edit).getVisibility());
        // The more button opens a dialog, and its Edit messages entry switches the list into edit
        // mode.
        activity.findViewById(R.id.image_toolbar_end_0).performClick();
        clickInDialog("Edit messages");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_select_all).getVisibility());
        assertEquals("Delete", text(activity, R.id.text_delete));
        // Delete starts disabled and without a count until a row is selected.
        assertFalse(activity.findViewById(R.id.text_delete).isEnabled());

        // In edit mode, tapping a row selects it, and the button then reads Delete(1).
        list(activity).getChildAt(0).performClick();
        assertEquals("Delete(1)", text(activity, R.id.text_delete));
        activity.findViewById(R.id.text_delete).performClick();
        // Confirms the deletion in the dialog that the Delete button opens.
        clickInDialog("Delete");
        assertEquals(View.GONE, activity.findViewById(R.id.text_delete).getVisibility());
        // Message 5005 is gone: seven rows became six, and the task message is now first.
        assertEquals(6, rows(activity).size());
        assertEquals("Tom finished the task: Read for 20 minutes", rows(activity).get(0));
        assertFalse(storedIds().contains("5005"));
        // the server dropped it too, so the next fetch does not bring it back
        AppHarness.idleUntil(() -> {
            try {
                return fetchMessages().stream().noneMatch(m -> "5005".equals(m.getId()));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The refetch must not have put 5005 back into the stored notifications.
        assertFalse(storedIds().contains("5005"));

        activity.findViewById(R.id.image_toolbar_end_0).performClick();
        clickInDialog("Edit messages");
        activity.findViewById(R.id.text_select_all).performClick();
        assertEquals("Deselect all", text(activity, R.id.text_select_all));
        // Select all takes every remaining row, messages and bind requests alike, which makes six.
        assertEquals("Delete(6)", text(activity, R.id.text_delete));
        activity.findViewById(R.id.text_delete).performClick();
        clickInDialog("Delete");
        // the bind requests go in one server call
        AppHarness.idleUntil(() -> activity.findViewById(R.id.list_msg).getVisibility() == View.INVISIBLE);
        assertTrue(storedIds().isEmpty());
        final TokenRequest requests = new TokenRequest();
        AppManager.getInstance().getSharedModel().fetchBindRequests(requests);
        AppHarness.idleUntil(requests::isDone);
        List<BindRequestInfo> left = AppManager.getInstance().getMsgModel().getAllBindRequestList();
        // After a fresh fetch, request 303 is the only one still returned.
        assertEquals(1, left.size());
        assertEquals(303, left.get(0).getId());
    }

    @Test
    public void deselectingLeavesNothingToDelete() throws Exception {
        MsgActivity activity = open();
        activity.findViewById(R.id.image_toolbar_end_0).performClick();
        clickInDialog("Edit messages");
        activity.findViewById(R.id.text_select_all).performClick();
        // A second tap on Select all clears the selection again.
        activity.findViewById(R.id.text_select_all).performClick();
        assertEquals("Select all", text(activity, R.id.text_select_all));
        assertFalse(activity.findViewById(R.id.text_delete).isEnabled());
        // leaving edit mode brings the more button back
        activity.findViewById(R.id.text_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_toolbar_end_0).getVisibility());
        assertEquals(7, rows(activity).size());
    }

    @Test
    public void bindRequestIsAcceptedAndOneAnsweredElsewhereShowsTheError() throws Exception {
        final MsgActivity activity = open();
        // Row 5 is Uncle Wang's bind request. Accepting it appends Accepted to its title once the
        // server answers.
        list(activity).getChildAt(5).findViewById(R.id.btn_accept).performClick();
        AppHarness.idleUntil(() -> rows(activity).get(5).equals("Uncle Wang asked to bind Tom - Accepted"));

        final TokenRequest elsewhere = new TokenRequest();
        // Answers request 301 through the model, outside the screen, before row 6 is rejected on
        // the list.
        AppManager.getInstance().getMsgModel().requestHandleBind(elsewhere, 301, 2);
        AppHarness.idleUntil(elsewhere::isDone);
        list(activity).getChildAt(6).findViewById(R.id.btn_reject).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomToast);
        String toast = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The server's refusal reaches the user as a CustomToast carrying error code 10010, and
        // the row's title stays unchanged.
        assertTrue(toast, toast.contains("[10010]"));
        assertEquals("Grandma Li asked to bind Tom", rows(activity).get(6));
    }

    @Test
    public void moreMenuOpensTheNotificationSettings() throws Exception {
        MsgActivity activity = open();
        activity.findViewById(R.id.image_toolbar_end_0).performClick();
        clickInDialog("Notification settings");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the component of the started intent is checked; the settings screen itself is never
        // built.
        assertEquals(MsgNotificationSettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
