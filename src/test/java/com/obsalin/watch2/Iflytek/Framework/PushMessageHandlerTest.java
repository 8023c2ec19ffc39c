/*
 * End-to-end tests of incoming pushes. Each test starts the app against a local server and logs in
 * the seeded account. It then hands a JSON push to the MiPush or HMS receiver as that phone
 * maker's service would, and idles the main looper. Depending on cmd and on whether the app is in
 * the foreground, the tests check the notifications posted and what tapping one opens through
 * NotificationActionReceiver and MainActivity. They also check unread counts, toasts, the video
 * chat model's confirm data, and the forced logout on kicked.
 */
package com.obsalin.watch2.Iflytek.Framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        // Logging in makes u1001 the current user, which is why pushes for any other userid are
        // expected to be dropped.
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setForeground(boolean foreground) {
        // Replaces the process list ActivityManager reports with this one process, marked
        // foreground or cached, so code that reads it sees the app in front or behind.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** As MiPush hands a pass-through message to the app on a Xiaomi phone. */
    private void pushByMiPush(String json) {
        // The manufacturer is set to match the push service this helper imitates.
        ShadowBuild.setManufacturer("Xiaomi");
        new MiPushReceiver().onReceivePassThroughMessage(app, new MiPushMessage("mi-1", json));
        // Idling runs the work the receiver posted to the main looper before the test looks at the
        // outcome.
        ShadowLooper.idleMainLooper();
    }

    /** As HMS hands a push to the app on a Huawei phone: the JSON in the payload's "content". */
    private void pushByHms(String json) {
        ShadowBuild.setManufacturer("HUAWEI");
        com.alibaba.fastjson.JSONObject payload = new com.alibaba.fastjson.JSONObject();
        // HMS hands over bytes, so the push JSON goes in as a string under "content" of an outer
        // JSON object.
        payload.put("content", json);
        new HWPushReceiver().onPushMsg(app, payload.toJSONString().getBytes(StandardCharsets.UTF_8), "tag");
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notifyInBackgroundNotifiesAndTapOpensNotificationCentre() throws Exception {
        // In the background a notify push becomes a notification whose title and text come from
        // alertTitle and alert.
        setForeground(false);
        pushByMiPush("{\"cmd\":\"notify\",\"userid\":\"u1001\",\"watchid\":\"w2002\","
                + "\"alertTitle\":\"Amy's watch\",\"alert\":\"Battery is low\"}");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Amy's watch", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Battery is low", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap: the notification's broadcast reaches the receiver, which opens MainActivity,
        // which routes to the notification centre of the watch
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), tap.getComponent().getClassName());
        new NotificationActionReceiver().onReceive(app, tap);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Building MainActivity with the started Intent lets it read the extras and start
        // MsgNotificationActivity for watch w2002.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent routed = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgNotificationActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("w2002", routed.getStringExtra("INTENT_KEY_WATCH_ID"));
    }

    @Test
    public void twoWatchesWithTheSameAlertEachKeepTheirOwnTapTarget() throws Exception {
        setForeground(false);
        // The two pushes differ only in watchid and title; if the notifications shared one tap
        // target, both taps would open the same watch and one assertion would fail.
        pushByHms("{\"cmd\":\"notify\",\"userid\":\"u1001\",\"watchid\":\"w2001\","
                + "\"alertTitle\":\"Tom's watch\",\"alert\":\"Battery is low\"}");
        pushByHms("{\"cmd\":\"notify\",\"userid\":\"u1001\",\"watchid\":\"w2002\","
                + "\"alertTitle\":\"Amy's watch\",\"alert\":\"Battery is low\"}");

        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            new NotificationActionReceiver().onReceive(app, shadowOf(notification.contentIntent).getSavedIntent());
            Intent main = shadowOf(app).getNextStartedActivity();
            // The title is the assertion message, so a failure shows which notification opened the
            // wrong watch.
            assertEquals(title, title.startsWith("Tom") ? "w2001" : "w2002", main.getStringExtra("INTENT_KEY_WATCH_ID"));
        }
    }

    @Test
    public void pushForAnotherUserIsDropped() throws Exception {
        setForeground(false);
        // Same shape as a normal notify push, but for userid u9999 rather than the logged-in
        // u1001, so nothing is posted.
        pushByMiPush("{\"cmd\":\"notify\",\"userid\":\"u9999\",\"watchid\":\"w2001\","
                + "\"alertTitle\":\"Someone's watch\",\"alert\":\"Battery is low\"}");
        assertEquals(0, notifications().size());
    }

    @Test
    public void chatMessageCountsUnreadAndNotifiesOnlyInBackground() throws Exception {
        // Read first because the seeded account may already hold unread messages in g5001; the
        // checks compare against this starting count.
        int before = AppManager.getInstance().getSharedListModel().getUnreadCount("g5001");
        setForeground(true);
        pushByHms("{\"cmd\":\"msg\",\"userid\":\"u1001\",\"groupid\":\"g5001\",\"type\":2,"
                + "\"alertTitle\":\"Tom\",\"alert\":\"Hi Dad\"}");
        assertEquals(before + 1, AppManager.getInstance().getSharedListModel().getUnreadCount("g5001"));
        // In the foreground the message still counts as unread but posts no notification.
        assertEquals(0, notifications().size());

        setForeground(false);
        pushByHms("{\"cmd\":\"msg\",\"userid\":\"u1001\",\"groupid\":\"g5001\",\"type\":2,"
                + "\"alertTitle\":\"Tom\",\"alert\":\"Are you coming?\"}");
        assertEquals(before + 2, AppManager.getInstance().getSharedListModel().getUnreadCount("g5001"));
        // In the background the count rises again and one notification appears, and its tap routes
        // by group id.
        assertEquals(1, notifications().size());
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        new NotificationActionReceiver().onReceive(app, tap);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("INTENT_VALUE_NOTIFICATION_MSG", main.getStringExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertEquals("g5001", main.getStringExtra("INTENT_KEY_GROUP_ID"));
    }

    @Test
    public void bindResultIsToldInForeground() throws Exception {
        setForeground(true);
        // Bind results are told as toasts in the foreground: optype 2 gives the bound text, optype
        // 3 the failure text, and no notification is posted.
        pushByMiPush("{\"cmd\":\"bind\",\"userid\":\"u1001\",\"optype\":2}");
        assertEquals("The watch is bound.", ShadowToast.getTextOfLatestToast());
        pushByMiPush("{\"cmd\":\"bind\",\"userid\":\"u1001\",\"optype\":3}");
        assertEquals("The watch could not be bound.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications().size());
    }

    @Test
    public void watchConfirmReachesTheVideoChatModel() throws Exception {
        // An array so the lambda can change the count.
        final int[] fired = {0};
        AppManager.getInstance().getVideoChatModel().confirmObservable.subscribe(value -> fired[0]++);
        pushByMiPush("{\"cmd\":\"watch_confirm_async\",\"userid\":\"u1001\",\"ack_cmd\":\"msg\","
                + "\"confirm_result\":1,\"confirm_extra\":{\"type\":11,\"groupid\":\"g5001\",\"msgid\":7}}");
        // One push fires the observable exactly once, and the confirm JSON is kept in confirmData.
        assertEquals(1, fired[0]);
        assertEquals(1, AppManager.getInstance().getVideoChatModel().confirmData.getIntValue("confirm_result"));
    }

    /**
     * Depth-first search of a view tree for the first visible TextView whose text equals the given
     * one; null when none matches.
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

    @Test
    public void kickedLogsOutToTheLoginScreen() throws Exception {
        setForeground(true);
        // on any screen; the notification centre shows no dialog of its own
        MsgNotificationActivity home = Robolectric.buildActivity(MsgNotificationActivity.class).setup().get();
        // The latest dialog is noted first, so the test can tell that the push showed a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        pushByMiPush("{\"cmd\":\"kicked\",\"userid\":\"u1001\"}");

        Dialog kicked = ShadowDialog.getLatestDialog();
        assertTrue(kicked != before && kicked instanceof CommonDialog && kicked.isShowing());
        // Clicking the dialog's OK button carries out the logout.
        findText(kicked.getWindow().getDecorView(), "OK").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Other activities may be started before the login screen, so started Intents are read
        // until the login screen's appears.
        while (next != null && !UserLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // After the logout the stored token is empty.
        assertTrue(TextUtils.isEmpty(AppManager.getInstance().getUserModel().getUser().getToken()));
    }

    @Test
    public void kickedOnTheLoginScreenShowsNothing() throws Exception {
        setForeground(true);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // On the login screen a kicked push shows no new dialog and starts no activity.
        Dialog before = ShadowDialog.getLatestDialog();
        pushByMiPush("{\"cmd\":\"kicked\",\"userid\":\"u1001\"}");
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
