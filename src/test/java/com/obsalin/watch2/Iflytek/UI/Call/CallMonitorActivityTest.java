/*
 * Robolectric tests of the call-monitor screen, each run against a fresh local server that
 * AppHarness starts and logs into. Every test opens the screen through open(), which waits until
 * the status text and the watch's admin info have both loaded. Tests that need monitor authority
 * first change the user's contact entry through the contacts model with grantMonitor. Assertions
 * then read the button's alpha, the allowed-contacts list, any CommonDialog's text (found by a
 * recursive view search) and toasts, and they read the monitor calls the server recorded. The
 * cooldown test depends on real wall-clock time and sleeps just past 10 s.
 */
package com.obsalin.watch2.Iflytek.UI.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatRoutes;
import standin.StandInServer;

/**
 * Call monitoring: the current watch (Tom) calls the user's phone when the user's contact entry
 * may listen in; otherwise nothing is asked of it. After a call the user waits 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorActivityTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so monitor calls recorded in one test never
     * show up in another.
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

    private static CallMonitorActivity open() throws InterruptedException {
        // setup() runs create, start and resume, but the data arrives asynchronously, so callers
        // must not read the screen before the wait below ends.
        CallMonitorActivity activity = Robolectric.buildActivity(CallMonitorActivity.class).setup().get();
        // the contacts and the watch's admin have come
        AppHarness.idleUntil(() -> !status(activity).isEmpty()
                && AppManager.getInstance().getSharedModel().getWatchAdminInfo() != null);
        return activity;
    }

    private static String status(CallMonitorActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_status)).getText().toString();
    }

    /** The user's own contact entry on Tom gets monitor authority, as the contacts screen saves it. */
    private static void grantMonitor() throws InterruptedException {
        // The contacts are fetched from the server first, so getContacts(0) holds the current
        // entries before one is edited and saved back.
        TokenRequest fetch = new TokenRequest();
        AppManager.getInstance().getContactsModel().fetchContacts(fetch);
        AppHarness.idleUntil(fetch::isDone);
        ContactsInfo me = null;
        // The loop keeps the last entry whose user id is u1001; if there is none, me stays null
        // and the test stops at setIsHaveAuthorityMonitor.
        for (ContactsInfo contact : AppManager.getInstance().getContactsModel().getContacts(0)) {
            if ("u1001".equals(contact.getUserId())) {
                me = contact;
            }
        }
        me.setIsHaveAuthorityMonitor(true);
        TokenRequest save = new TokenRequest();
        AppManager.getInstance().getContactsModel().saveContact(save, me);
        AppHarness.idleUntil(save::isDone);
        // 10000 is the result code these tests expect from a successful request; fetchMessages in
        // ChatActivityTest is checked the same way.
        assertEquals(10000, save.resultCode);
    }

    private static boolean dialogSays(String text) {
        // The latest dialog is fetched again on each check, so the check sees the current dialog
        // and its current showing state.
        return ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing()
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search over the view tree, matching by substring, so a label holding extra text
     * around the number still counts.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void withoutMonitorAuthorityTheWatchIsNotAsked() throws Exception {
        CallMonitorActivity activity = open();
        View button = activity.findViewById(R.id.btn_start_monitor);
        // With no contact allowed to monitor, the button is drawn at 0.4 alpha; with authority it
        // is 1, as the next test checks.
        assertEquals(0.4f, button.getAlpha(), 0.001f);
        assertTrue(status(activity), status(activity).contains("Dad13800138000"));
        RecyclerView allowed = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(0, allowed.getAdapter().getItemCount());

        button.performClick();
        // The condition is always true, so this only lets queued work run once before the server's
        // recorded calls are checked.
        AppHarness.idleUntil(() -> true);
        assertTrue(ChatRoutes.monitorCalls(server).isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withMonitorAuthorityTheWatchCallsTheUser() throws Exception {
        grantMonitor();
        CallMonitorActivity activity = open();
        View button = activity.findViewById(R.id.btn_start_monitor);
        // The status switches to the string formatted with the admin's number only after the
        // granted authority has loaded, so the wait must come before the alpha and list checks.
        AppHarness.idleUntil(() -> status(activity).equals(
                activity.getString(R.string.text_call_monitor_status1, "13800138000")));
        assertEquals(1f, button.getAlpha(), 0.001f);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        button.performClick();
        AppHarness.idleUntil(() -> dialogSays("13800138000" + activity.getString(R.string.text_call_monitor_seccess)));
        // The server records each call as "watchId:phone"; exactly one entry means the first click
        // reached it once.
        assertEquals(Collections.singletonList("w2001:13800138000"), ChatRoutes.monitorCalls(server));

        // This is taken after the success dialog, so it is no earlier than the screen's own call
        // time; adding 10050 ms later therefore clears the 10 s limit with a 50 ms margin.
        long called = System.currentTimeMillis();

        // within 10 s of the call: refused here (the screen keeps wall-clock time)
        ShadowDialog.getLatestDialog().dismiss();
        button.performClick();
        // The refusal is a toast shown during the click itself, and no request follows, as the
        // count below confirms.
        assertEquals(activity.getString(R.string.text_can_not_monitor), ShadowToast.getTextOfLatestToast());
        AppHarness.idleUntil(() -> true);
        assertEquals(1, ChatRoutes.monitorCalls(server).size());

        // 10 s after it: the watch is asked again
        Thread.sleep(Math.max(0, called + 10050 - System.currentTimeMillis()));
        button.performClick();
        AppHarness.idleUntil(() -> ChatRoutes.monitorCalls(server).size() == 2);
    }

    @Test
    public void offlineWatchCannotCall() throws Exception {
        // Amy's watch is offline
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // This runs after the switch, so its fetch and save happen with w2002 as the current
        // watch.
        grantMonitor();
        CallMonitorActivity activity = open();
        activity.findViewById(R.id.btn_start_monitor).performClick();

        // The test checks only that some CommonDialog is showing, not its text; the server must
        // then have no recorded call.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        List<String> calls = ChatRoutes.monitorCalls(server);
        assertTrue(calls.isEmpty());
    }
}
