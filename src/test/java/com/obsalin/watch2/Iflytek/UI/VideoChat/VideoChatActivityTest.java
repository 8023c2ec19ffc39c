/*
 * Drives the video-call screen against simulated NIM events, with a real app started and logged in
 * for each test. Helpers build the path a test needs: openMain logs in to the video service and
 * loads the chat groups, callWatch places an outgoing call from the message screen, and
 * watchAnswers plays the watch ringing, accepting and joining. They must run in that order,
 * because each one waits for state the one before it sets up. The controller and activity fields
 * hold whichever call screen the current test opened, so the helpers and assertions all refer to
 * the same screen.
 */
package com.obsalin.watch2.Iflytek.UI.VideoChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.MsgServiceObserveImpl;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.VideoRoutes;

/**
 * Video calls with the watch Tom (video account nim-w2001): the login MainActivity makes, a call
 * to the watch, a call from it, and the controls while talking. The watch is played through the
 * NIM stand-in's simulate hooks.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatActivityTest {
    /**
     * Video account of the watch the tests call and receive calls from; it is passed to every
     * simulated control and join event.
     */
    private static final String WATCH = "nim-w2001";
    private StandInServer server;
    /**
     * Set by callWatch or by a test that builds the screen itself; the lifecycle test drives it
     * through pause, stop and restart.
     */
    private ActivityController<VideoChatActivity> controller;
    private VideoChatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset before startApp, so the app comes up against a fresh NIMClient and not the state
        // an earlier test left behind.
        NIMClient.reset();
        server = AppHarness.startApp();
        // Tom's skin (W1) allows 31 seconds a call, so the limit's warning comes at the second
        // tick; set before login, which already fetches the skins
        VideoRoutes.setVideoChatMaxSeconds(server, "W1", 31);
        AppHarness.logIn();
        // The app is marked as in front, as it is once the main screen is showing.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone are granted here, before any call screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen after login: it fetches the skins and logs in to the video service. */
    private void openMain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.idleUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED);
        // the chat groups, whose members carry the video accounts
        TokenRequest groups = new TokenRequest();
        AppManager.getInstance().getChatModel().requestGroupList(groups);
        AppHarness.idleUntil(groups::isDone);
    }

    private String text(int id) {
        // Casts straight to TextView, so it should only be passed ids of text views.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper after the click runs the work the click posted, so the caller can
        // assert on it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForStatus(int resId) throws Exception {
        // The resource is resolved once, and the wait compares the status line to it on every
        // poll.
        String expected = activity.getString(resId);
        AppHarness.idleUntil(() -> expected.equals(text(R.id.tv_video_status)));
    }

    /** A call to the watch, started from the message screen as the code starts it. */
    private void callWatch() throws Exception {
        // The screen for watch w2001 is the one whose calls go to the WATCH account.
        Intent intent = new Intent().putExtra("INTENT_KEY_WATCH_ID", "w2001");
        MsgActivity msg = Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
        // on Wi-Fi the call starts without asking about mobile data
        ConnectivityManager network = (ConnectivityManager) msg.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the Wi-Fi network set just above, this must start the call screen without asking
        // first.
        msg.checkMobileDataAndLoad();
        // A lambda cannot assign a local variable, so a one-element array carries the started
        // intent out of the wait condition.
        Intent[] started = new Intent[1];
        AppHarness.idleUntil(() -> (started[0] = shadowOf(msg).getNextStartedActivity()) != null);
        assertEquals(VideoChatActivity.class.getName(), started[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoChatActivity.class, started[0]).setup();
        activity = controller.get();
        // A non-zero current chat id shows the outgoing call has really been placed, not only that
        // the screen opened.
        AppHarness.idleUntil(() -> AVChatManager.getInstance().getCurrentChatId() != 0);
    }

    /** The watch rings, answers and joins: the call is talking. */
    private void watchAnswers() throws Exception {
        AVChatManager.getInstance().simulateControl(new AVChatControlEvent(WATCH, (byte) 12));
        // Each simulated step waits for the status it causes before the next one is sent, so the
        // screen sees the events in call order.
        waitForStatus(R.string.video_chat_call_state_pending_out);
        AVChatManager.getInstance().simulateCalleeAck(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_AGREE));
        waitForStatus(R.string.video_chat_call_state_connecting);
        AVChatManager.getInstance().simulateUserJoined(WATCH);
        // The top bar is hidden once the watch has joined, which marks the call as talking.
        AppHarness.idleUntil(() -> activity.findViewById(R.id.ll_top_bar).getVisibility() == View.GONE);
    }

    private void assertEndsWith(int resId) {
        // Posted work is run first so the end toast exists before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast());
        // The clock is then moved on two seconds, and the screen has to be finishing by that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenLogsInToVideoServiceWithServerToken() throws Exception {
        // Before the main screen opens, the stored user has no video account.
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getVideoClientId());
        openMain();
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        assertEquals("nim-u1001", user.getVideoClientId());
        assertTrue(user.getVideoClientToken().startsWith("nimtk-"));

        // the server hands out the same token again until one is forced
        TokenRequest again = new TokenRequest();
        // The returned token has to match the one stored by the login above.
        AppManager.getInstance().getVideoChatModel().requestVideoChatToken(again, 0);
        AppHarness.idleUntil(again::isDone);
        assertEquals(user.getVideoClientToken(),
                AppManager.getInstance().getUserModel().getUser().getVideoClientToken());
    }

    @Test
    public void unknownVideoAccountIsFetchedAgainBeforeLogin() throws Exception {
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        // Account and token are both replaced with "unknown" and saved, so the main screen has to
        // fetch real ones before it logs in.
        user.setVideoClientId("unknown");
        user.setVideoClientToken("unknown");
        AppManager.getInstance().getUserModel().setUser(user);
        openMain();
        assertEquals("nim-u1001", AppManager.getInstance().getUserModel().getUser().getVideoClientId());
        assertTrue(AppManager.getInstance().getUserModel().getUser().getVideoClientToken().startsWith("nimtk-"));
    }

    @Test
    public void callRecordFromVideoServiceLandsInTheWatchsChat() throws Exception {
        openMain();
        WatchDatabase store = AppManager.getInstance().getSharedListModel();
        // The count is read before the record arrives, so the test checks a rise of exactly one
        // and does not depend on the starting value.
        int unread = store.getUnreadCount("g5001");
        // A call record from the watch to the user, lasting 42, arrives through the message
        // observer.
        IMMessage record = new IMMessage(7001L, WATCH, "nim-u1001", MsgTypeEnum.avchat,
                System.currentTimeMillis(), new AVChatAttachment(AVChatRecordState.Success, 42));
        ((MsgServiceObserveImpl) NIMClient.getService(MsgServiceObserve.class))
                .simulateReceive(Collections.singletonList(record));

        // The record is filed under g5001, the group chat loaded by openMain for this watch.
        assertEquals(unread + 1, store.getUnreadCount("g5001"));
        List<ChatMsgInfo> chat = store.getRecentChatMessages("g5001", 1);
        assertEquals(10000, chat.get(0).getType());
        assertEquals(7001L, chat.get(0).getMsgId());
        assertEquals(42, chat.get(0).getNetCallRecordInfo().getDuration());
        // The sender's name comes from the group member with the watch's video account, not from
        // the message itself.
        assertEquals("Tom", chat.get(0).getSenderName());
    }

    @Test
    public void callToWatchRingsConnectsAndCountsToTheSkinsLimit() throws Exception {
        openMain();
        callWatch();
        // The callee's nickname comes from the groups loaded in openMain.
        assertEquals("Tom", text(R.id.tv_video_nickname));
        assertEquals(activity.getString(R.string.VideoChatBottomHintCaller), text(R.id.tv_video_hint));
        // An outgoing call shows no answer panel.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_answer_panel).getVisibility());

        watchAnswers();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_remote_video).getVisibility());
        AppHarness.idleUntil(() -> "00:00".equals(text(R.id.tv_video_duration)));
        // At 00:00 the network line is still empty.
        assertEquals("", text(R.id.tv_video_network));
        AppHarness.idleUntil(() -> "00:01".equals(text(R.id.tv_video_duration)));
        // One tick later, at 00:01, the warning text shows, as the 31-second limit set in setUp
        // requires.
        assertEquals(activity.getString(R.string.VideoChatNetworkTimeOutDescription), text(R.id.tv_video_network));
    }

    @Test
    public void watchRejectingOrBusyEndsTheCallWithItsMessage() throws Exception {
        openMain();
        callWatch();
        // A refusal ends the call before the watch has even rung.
        AVChatManager.getInstance().simulateCalleeAck(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_REJECT));
        assertEndsWith(R.string.video_chat_end_code_peer_reject);
        // Once ended, the manager holds no current call, so a second callWatch can place a new
        // one.
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());

        callWatch();
        AVChatManager.getInstance().simulateControl(new AVChatControlEvent(WATCH, (byte) 12));
        // The busy answer comes after ringing, the other path by which a call ends.
        waitForStatus(R.string.video_chat_call_state_pending_out);
        AVChatManager.getInstance().simulateCalleeAck(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY));
        assertEndsWith(R.string.video_chat_end_code_peer_busy);
    }

    @Test
    public void callFromWatchOpensTheScreenIsAnsweredAndHungUp() throws Exception {
        openMain();
        AVChatManager.getInstance().simulateIncomingCall(new AVChatData(9001L, WATCH, AVChatType.VIDEO));
        // An incoming call opens the call screen by itself from the application, without any
        // activity asking for it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildActivity(VideoChatActivity.class, started).setup();
        activity = controller.get();
        waitForStatus(R.string.video_chat_call_state_pending_in);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_answer_panel).getVisibility());

        click(R.id.btn_video_answer);
        // Answering makes the incoming call, 9001, the current chat.
        assertEquals(9001L, AVChatManager.getInstance().getCurrentChatId());
        waitForStatus(R.string.video_chat_call_state_connecting);
        AVChatManager.getInstance().simulateUserJoined(WATCH);
        // The answer panel disappears once the watch has joined.
        AppHarness.idleUntil(() -> activity.findViewById(R.id.ll_answer_panel).getVisibility() == View.GONE);

        click(R.id.btn_video_hang_up);
        // Hanging up clears the current call at once, before the end toast and the delayed finish
        // are checked.
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        assertEndsWith(R.string.video_chat_end_code_local_hangup);
    }

    @Test
    public void secondCallWhileTalkingIsTurnedAwayAsBusy() throws Exception {
        openMain();
        callWatch();
        watchAnswers();
        long current = AVChatManager.getInstance().getCurrentChatId();
        // A different account calls while the first call is talking.
        AVChatManager.getInstance().simulateIncomingCall(new AVChatData(9002L, "nim-w2002", AVChatType.VIDEO));
        // No screen is started for the second call, and the call in progress stays current.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(current, AVChatManager.getInstance().getCurrentChatId());
    }

    @Test
    public void switchCameraAndSwapTheSmallAndLargeView() throws Exception {
        openMain();
        callWatch();
        watchAnswers();
        AVChatManager manager = AVChatManager.getInstance();
        // The ids read the other way round from the roles shown below: the phone's own camera
        // renders in fl_remote_video and the watch in fl_local_video.
        View small = activity.findViewById(R.id.fl_remote_video);
        View large = activity.findViewById(R.id.fl_local_video);
        // the watch is large, the phone's own camera small
        assertSame(small, manager.getLocalVideoRender().getParent());
        assertSame(large, manager.getRemoteVideoRender(WATCH).getParent());

        // A swap trades the two renderers' parents.
        click(R.id.btn_video_swap);
        assertSame(large, manager.getLocalVideoRender().getParent());
        assertSame(small, manager.getRemoteVideoRender(WATCH).getParent());

        assertTrue(manager.getVideoCapturer().isFrontCamera());
        click(R.id.btn_video_switch_camera);
        // Switching the camera flips the capturer from the front camera to the back one.
        assertFalse(manager.getVideoCapturer().isFrontCamera());
    }

    @Test
    public void leavingDuringCallShowsNotificationThatLeadsBack() throws Exception {
        openMain();
        callWatch();
        watchAnswers();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Moving the screen to the background during a call posts notification 111 naming the
        // caller.
        controller.pause().stop();
        Notification shown = shadowOf(notifications).getNotification(111);
        assertNotNull(shown);
        assertEquals(activity.getString(R.string.video_chat_call_from, "Tom"),
                shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(VideoChatActivity.class.getName(), tap.getComponent().getClassName());
        // SINGLE_TOP lets the tap return to the running call screen instead of stacking a new one.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // the tap brings the same screen back: the notification goes, the call goes on
        controller.restart().newIntent(tap).resume();
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_top_bar).getVisibility());
        // The top bar stays hidden and the screen is not finishing, so the call carries on.
        assertFalse(activity.isFinishing());
    }
}
