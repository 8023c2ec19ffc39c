/*
 * Drives the three unbind screens under Robolectric, against the server that setUp starts and logs
 * into. The unbind-all and single-user tests seed their screen with the watch id and the list
 * fetched by bindList. The transfer test waits for its screen to load a list itself. Each test
 * confirms in a CommonDialog by clicking the button's text. Success ends with MainActivity started
 * and a change in the watch model or the server's bind list; an unknown watch id shows the failure
 * message and starts nothing. findText is shared with WatchChangeTest.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Unbinding the current watch: everybody, one user, or handing the admin role over first. */
@RunWith(RobolectricTestRunner.class)
public class WatchUnbindTest {
    /**
     * Returned by AppHarness.startApp and stopped after each test.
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

    /**
     * Fetches the bind list of watchId through the model and copies it into an ArrayList, the type
     * putParcelableArrayListExtra takes. The request must finish with result code 10000 before its
     * extras are read.
     */
    private static ArrayList<WatchBindInfo> bindList(String watchId) throws InterruptedException {
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getWatchManagerModel().requestWatchBindList(request, watchId, 0);
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);
        return new ArrayList<>((List<WatchBindInfo>) request.extras.get("watchbindlist"));
    }

    private static boolean hasWatch(String watchId) {
        // Reads only the local model, so it reflects the last watch list the model received.
        return AppManager.getInstance().getWatchManagerModel().getWatch(watchId) != null;
    }

    private static void confirm(Activity activity, String button) throws InterruptedException {
        // Waits for a showing CommonDialog, then clicks the TextView whose text is the button
        // label. If the label is absent, findText returns null and the click throws.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // Polls until the activity has started another one. getNextStartedActivity removes the
        // intent it returns, so each start is seen only once.
        AppHarness.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void clickUser(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Lays the list out in a 1080 by 1920 box so the user rows exist. The first row containing
        // the name anywhere inside it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name) != null) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no user " + name);
    }

    @Test
    public void unbindAllUsersAfterConfirmingDropsTheWatch() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchUnbindTypeActivity.class);
        intent.putExtra("INTENT_KEY_WATCH_ID", "w2001");
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", bindList("w2001"));
        WatchUnbindTypeActivity activity = Robolectric.buildActivity(WatchUnbindTypeActivity.class, intent).setup().get();

        // After OK, the app must return to MainActivity, drop w2001 from the model and make w2002
        // the current watch.
        activity.findViewById(R.id.unbind_all_layout).performClick();
        confirm(activity, activity.getString(R.string.Dialog_Default_OK));

        Intent main = waitForStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(hasWatch("w2001"));
        assertEquals("w2002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    @Test
    public void unbindOneUserRemovesOnlyThatUser() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchUnbindSingleUserActivity.class);
        intent.putExtra("INTENT_KEY_WATCH_ID", "w2001");
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", bindList("w2001"));
        WatchUnbindSingleUserActivity activity = Robolectric.buildActivity(WatchUnbindSingleUserActivity.class, intent).setup().get();

        // Removing Mum must leave w2001 bound, with only u1001 in the server's list.
        clickUser(activity, "Mum");
        confirm(activity, activity.getString(R.string.Dialog_Default_OK));

        assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertTrue(hasWatch("w2001"));
        List<WatchBindInfo> left = bindList("w2001");
        assertEquals(1, left.size());
        assertEquals("u1001", left.get(0).getId());
    }

    @Test
    public void handingTheAdminRoleOverUnbindsTheAdmin() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchUnbindTransferManagerActivity.class);
        intent.putExtra("INTENT_KEY_TRANSFER_MANAGER_TYPE", 0);
        WatchUnbindTransferManagerActivity activity = Robolectric.buildActivity(WatchUnbindTransferManagerActivity.class, intent).setup().get();
        // the list comes from the server, without the user who hands over
        AppHarness.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // Waits for an adapter holding exactly one row before searching it for Mum.
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });

        clickUser(activity, "Mum");
        // The confirming label here is Dialog_Default_Transfer. Success must show the transfer
        // toast and drop w2001 from the model.
        confirm(activity, activity.getString(R.string.Dialog_Default_Transfer));

        assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals(activity.getString(R.string.toast_transfer_manager_success), ShadowToast.getTextOfLatestToast());
        assertFalse(hasWatch("w2001"));
    }

    @Test
    public void unbindingAWatchTheServerDoesNotKnowShowsTheError() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchUnbindTypeActivity.class);
        intent.putExtra("INTENT_KEY_WATCH_ID", "w9999");
        WatchUnbindTypeActivity activity = Robolectric.buildActivity(WatchUnbindTypeActivity.class, intent).setup().get();
        // With w9999 and no bind list extra, the transfer option must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.transfer_manager_layout).getVisibility());

        activity.findViewById(R.id.unbind_all_layout).performClick();
        confirm(activity, activity.getString(R.string.Dialog_Default_OK));
        // The confirm dialog is remembered so the wait below ends only on a different
        // CommonDialog.
        final Dialog confirmDialog = ShadowDialog.getLatestDialog();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != confirmDialog
                && ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());

        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.msg_watch_unbind_failed)) != null);
        // No started activity and w2001 still in the model show that the failed request changed
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(hasWatch("w2001"));
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose whole text equals
     * text, or null if there is none. WatchChangeTest also uses it to find list rows.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
