/*
 * Exercises ChatActivity's media paths against a local server: a voice message held on the record
 * button, a photo and a video handed back by the capture screen, a cancelled capture, and messages
 * from the watch arriving through a Huawei push. setUp logs in and fetches the group list, so
 * group g5001 is known before open() starts its chat. open() waits until the list shows the two
 * messages already there. Outgoing tests wait with awaitSent until the chat model has nothing
 * pending and the list holds three rows. They then read the newest message back from the server to
 * compare its type, duration and stored bytes. Incoming voice tests first tell ShadowMediaPlayer
 * the duration of the file the download will write.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.HWPushReceiver;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.ChatRoutes;
import standin.StandInServer;

/**
 * Voice, photo and video messages (the recording devices hand over a file, as they would on a
 * phone) and a message the watch sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // The group list is fetched and awaited here, so every test can open g5001 without a
        // further request.
        TokenRequest groups = new TokenRequest();
        AppManager.getInstance().getChatModel().fetchGroups(groups);
        AppHarness.idleUntil(groups::isDone);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the chat through the same group-id extra the app uses and blocks until the adapter
     * shows exactly two rows; every test counts its rows upward from that 2.
     */
    private ChatActivity open(String groupId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHarness.idleUntil(() -> list(activity).getAdapter().getItemCount() == 2);
        return activity;
    }

    private static RecyclerView list(ChatActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_chat_messages);
    }

    /**
     * Pulls the group's messages from offset 0 through the chat model and returns the last entry
     * of the "list" extra; an empty list would end in an index error.
     */
    private static ChatMsgInfo lastOnServer(String groupId) throws InterruptedException {
        TokenRequest pull = new TokenRequest();
        AppManager.getInstance().getChatModel().fetchMessages(pull, groupId, 0);
        AppHarness.idleUntil(pull::isDone);
        List<ChatMsgInfo> list = pull.extras.get("list");
        return list.get(list.size() - 1);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * Creates the parent directories first, since the recorder's output folder or the chat
     * subfolder may not exist yet. Returns the written bytes so callers can compare them with what
     * the server stored.
     */
    private static byte[] write(File file, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Fixed to g5001, the only group these tests open. It waits for both an empty sending set and
     * the expected row count before the server is read.
     */
    private void awaitSent(ChatActivity activity, int count) throws InterruptedException {
        AppHarness.idleUntil(() -> AppManager.getInstance().getChatModel().getSendingMessages("g5001").isEmpty()
                && list(activity).getAdapter().getItemCount() == count);
    }

    @Test
    public void heldVoiceButtonSendsTheRecording() throws Exception {
        ChatActivity activity = open("g5001");
        View voice = activity.findViewById(R.id.btn_chat_voice);

        touch(voice, MotionEvent.ACTION_DOWN);
        // the microphone: what it recorded lies where the recorder writes
        byte[] recorded = write(new File(AudioRecorder.getInstance(null).getOutputPath()), "amr voice bytes");
        // Moving the clock 3 s between press and release makes the recording last 3 s. That value
        // comes back as the message duration and as the "3" plus seconds label checked below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        touch(voice, MotionEvent.ACTION_UP);

        // The row count is already 3 right after release, before the upload completes; awaitSent
        // then waits for the send itself.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        awaitSent(activity, 3);
        ChatMsgInfo sent = lastOnServer("g5001");
        assertEquals(ChatMsgInfo.TYPE_VOICE, sent.getType());
        assertEquals(3, sent.getDuration());
        // The server's copy is looked up by the message's content value and must match the written
        // bytes exactly.
        assertArrayEquals(recorded, ChatRoutes.storedFile(server, sent.getContent()));
        assertTrue(ChatTestViews.visibleTexts(list(activity)).contains("3" + activity.getString(R.string.second)));
    }

    @Test
    public void voiceShorterThanASecondIsNotSent() throws Exception {
        ChatActivity activity = open("g5001");
        View voice = activity.findViewById(R.id.btn_chat_voice);

        touch(voice, MotionEvent.ACTION_DOWN);
        File file = new File(AudioRecorder.getInstance(null).getOutputPath());
        write(file, "too short");
        // 400 ms is under one second, so the release is rejected: a toast shows, no row is added,
        // the file is deleted and nothing reaches the server.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        touch(voice, MotionEvent.ACTION_UP);

        assertEquals(activity.getString(R.string.chat_voice_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertTrue(!file.exists());
        // The server's newest message still has msgId 2, one of the two already there, so nothing
        // was uploaded.
        assertEquals(2, lastOnServer("g5001").getMsgId());
    }

    @Test
    public void photoFromTheCameraIsSent() throws Exception {
        ChatActivity activity = open("g5001");
        activity.findViewById(R.id.btn_chat_capture).performClick();
        // The capture button starts ChatCaptureActivity for a result; the test plays that screen's
        // part by writing a file and returning the same extras it sets.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChatCaptureActivity.class.getName(), capture.getComponent().getClassName());

        // the camera: the photo it took is a file
        File photo = new File(activity.getFilesDir(), "chat/photo.jpg");
        byte[] taken = write(photo, "jpeg bytes");
        Intent result = new Intent();
        result.putExtra("INTENT_KEY_CAPTURE_TYPE", 0);
        result.putExtra("INTENT_KEY_FILE_PATH", photo.getPath());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);

        awaitSent(activity, 3);
        ChatMsgInfo sent = lastOnServer("g5001");
        assertEquals(ChatMsgInfo.TYPE_IMAGE, sent.getType());
        assertArrayEquals(taken, ChatRoutes.storedFile(server, sent.getContent()));
        // Position 2 is the new message after the two earlier ones; its holder exists only because
        // the list has been laid out.
        RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(2);
        assertNotNull(row);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.chatImageView).getVisibility());
    }

    @Test
    public void videoFromTheCameraIsSent() throws Exception {
        ChatActivity activity = open("g5001");
        activity.findViewById(R.id.btn_chat_capture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;

        File video = new File(activity.getFilesDir(), "chat/clip.mp4");
        byte[] recorded = write(video, "mp4 bytes");
        Intent result = new Intent();
        result.putExtra("INTENT_KEY_CAPTURE_TYPE", 1);
        result.putExtra("INTENT_KEY_FILE_PATH", video.getPath());
        // A video result also carries its duration, which the message keeps and the row shows
        // through chat_video_message filled with 5.
        result.putExtra("INTENT_KEY_VIDEO_DURATION", 5);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);

        awaitSent(activity, 3);
        ChatMsgInfo sent = lastOnServer("g5001");
        assertEquals(ChatMsgInfo.TYPE_VIDEO, sent.getType());
        assertEquals(5, sent.getDuration());
        assertArrayEquals(recorded, ChatRoutes.storedFile(server, sent.getContent()));
        assertTrue(ChatTestViews.visibleTexts(list(activity)).contains(activity.getString(R.string.chat_video_message, 5)));
    }

    @Test
    public void cancelledCaptureSendsNothing() throws Exception {
        ChatActivity activity = open("g5001");
        activity.findViewById(R.id.btn_chat_capture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with a null Intent must leave the list at two rows and nothing
        // pending.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);

        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertTrue(AppManager.getInstance().getChatModel().getSendingMessages("g5001").isEmpty());
    }

    @Test
    public void messageFromTheWatchAppearsInTheOpenChat() throws Exception {
        ChatActivity activity = open("g5001");

        // Stores a message from watch w2001 on the server; the app learns of it only through the
        // push below.
        ChatRoutes.watchSends(server, "g5001", "w2001", "I am home.");
        // the server's push of it, as Huawei's push hands it to the app
        ShadowBuild.setManufacturer("HUAWEI");
        com.alibaba.fastjson.JSONObject payload = new com.alibaba.fastjson.JSONObject();
        // The push JSON goes in as a string under "content", so the receiver gets it wrapped
        // inside an outer JSON object.
        payload.put("content", "{\"cmd\":\"msg\",\"userid\":\"u1001\",\"groupid\":\"g5001\",\"type\":2,"
                + "\"alertTitle\":\"Tom\",\"alert\":\"I am home.\"}");
        new HWPushReceiver().onPushMsg(activity, payload.toJSONString().getBytes(StandardCharsets.UTF_8), "tag");
        // Idling runs what the receiver posted; the resulting fetch finishes later, hence the wait
        // for three rows.
        ShadowLooper.idleMainLooper();

        AppHarness.idleUntil(() -> list(activity).getAdapter().getItemCount() == 3);
        assertTrue(ChatTestViews.visibleTexts(list(activity)).contains("I am home."));
    }

    @Test
    public void voiceFromTheWatchIsFetchedAndPlayedOnTap() throws Exception {
        ChatActivity activity = open("g5001");
        byte[] voice = "amr from the watch".getBytes(StandardCharsets.UTF_8);
        String fid = "f1";
        // The landing path below is built from fid, so this test depends on the server naming this
        // stored file f1. The 4 passed here is the duration shown before any download.
        ChatRoutes.watchSendsVoice(server, "g5001", "w2001", voice, 4);
        // where the download lands, and what the player makes of it
        File landed = new File(new File(activity.getCacheDir(), "chat"), fid);
        // Registering 4000 ms for that exact path lets ShadowMediaPlayer prepare and play the file
        // once it has been written there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(landed.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowBuild.setManufacturer("HUAWEI");
        com.alibaba.fastjson.JSONObject payload = new com.alibaba.fastjson.JSONObject();
        // This push carries only type 1 and no text, yet a third row still appears, so the message
        // itself comes from the server.
        payload.put("content", "{\"cmd\":\"msg\",\"userid\":\"u1001\",\"groupid\":\"g5001\",\"type\":1}");
        new HWPushReceiver().onPushMsg(activity, payload.toJSONString().getBytes(StandardCharsets.UTF_8), "tag");
        AppHarness.idleUntil(() -> list(activity).getAdapter().getItemCount() == 3);

        RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(2);
        assertTrue(ChatTestViews.visibleTexts(list(activity)).contains("4" + activity.getString(R.string.second)));
        // An unplayed voice row shows its unread marker.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.unreadMarker).getVisibility());
        // Tapping the bubble fetches the voice into the cache file. The path is then saved on the
        // stored message, which the last wait checks.
        row.itemView.findViewById(R.id.bubbleLayout).performClick();

        AppHarness.idleUntil(() -> landed.isFile());
        assertArrayEquals(voice, Files.readAllBytes(landed.toPath()));
        AppHarness.idleUntil(() -> {
            // Index 2 of the ten most recent messages is the watch's voice, after the two earlier
            // ones.
            ChatMsgInfo stored = AppManager.getInstance().getSharedListModel().getRecentChatMessages("g5001", 10).get(2);
            return landed.getAbsolutePath().equals(stored.getFilePath());
        });
    }

    @Test
    public void historyClearedWhileAVoicePlaysLetsItEnd() throws Exception {
        ChatActivity activity = open("g5001");
        File landed = new File(new File(activity.getCacheDir(), "chat"), "f1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(landed.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        ChatRoutes.watchSendsVoice(server, "g5001", "w2001", "amr".getBytes(StandardCharsets.UTF_8), 4);
        // Here the message is pulled with a direct fetch instead of a push.
        AppManager.getInstance().getChatModel().fetchMessages(new TokenRequest(), "g5001", 0);
        AppHarness.idleUntil(() -> list(activity).getAdapter().getItemCount() == 3);
        // Called only for its layout effect, so that position 2 has a view holder to click.
        ChatTestViews.visibleTexts(list(activity));
        list(activity).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bubbleLayout).performClick();
        AppHarness.idleUntil(() -> landed.isFile());
        // Drains the looper so playback has begun before the history is cleared.
        ShadowLooper.idleMainLooper();

        // the group settings clear the chat while the voice still plays
        AppManager.getInstance().getChatModel().clearMessages("g5001");
        // Five seconds of main-looper time carries the 4000 ms playback past its end after the
        // clear. The test needs that to run through and the list to be empty.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
