/*
 * Robolectric tests of the group chat screen, each run against a fresh server from AppHarness
 * after logging in, marking the app as in front and loading the group list. Most tests open
 * ChatActivity with a group id in the intent, wait until the adapter holds the group's two seeded
 * messages, act through the views, then check list rows, the local message store and the server.
 * The server is read through serverMessages, which pulls messages with the app's own chat model.
 * Other tests drive ChatMsgAdapter directly to check history insertion and avatar rebinding, and
 * they also cover the media player's release on destroy and a group the account is not in.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * A new server per test, so messages sent in one test do not add to the two seeded messages
     * the next test waits for.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // The chat screen is opened from the app in front: the home screen has already run the
        // return-to-front refresh that BaseActivity.onResume does once.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // The chat tab has loaded the groups before a group is opened.
        TokenRequest groups = new TokenRequest();
        // Waiting on isDone makes the group list loaded before any test calls open().
        AppManager.getInstance().getChatModel().fetchGroups(groups);
        AppHarness.idleUntil(groups::isDone);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs through resume only; the messages load asynchronously, so callers wait on the
     * adapter's item count before checking rows.
     */
    private ChatActivity open(String groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static RecyclerView messageList(ChatActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_chat_messages);
    }

    /** The group's messages as the server has them now, through the app's own pull. */
    private static List<ChatMsgInfo> serverMessages(String groupId) throws InterruptedException {
        TokenRequest pull = new TokenRequest();
        AppManager.getInstance().getChatModel().fetchMessages(pull, groupId, 0);
        AppHarness.idleUntil(pull::isDone);
        // Checked before the list is read, so a failed pull fails here instead of later on a
        // missing "list" entry.
        assertEquals(10000, pull.resultCode);
        return pull.extras.get("list");
    }

    @Test
    public void showsTheGroupsMessages() throws Exception {
        ChatActivity activity = open("g5001");
        RecyclerView list = messageList(activity);
        // Group g5001 starts with two messages on the server; the next two tests count from that
        // base.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        assertEquals("Tom's family", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        List<String> texts = ChatTestViews.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Dad, I am at school now."));
        assertTrue(texts.toString(), texts.contains("Can you pick me up at four?"));
        // Each row shows its sender's name as well as its content.
        assertTrue(texts.contains("Tom"));
        // opening the chat reads the group
        assertEquals(0, AppManager.getInstance().getSharedListModel().getUnreadCount("g5001"));
    }

    @Test
    public void sentTextAppearsInTheListAndOnTheServer() throws Exception {
        ChatActivity activity = open("g5001");
        RecyclerView list = messageList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        EditText input = (EditText) activity.findViewById(R.id.et_chat_input);
        input.setText("On my way");
        activity.findViewById(R.id.btn_chat_send).performClick();
        // The input clears and the row is added during the click itself, before the server
        // answers; the message then stays in the sending set until the send completes.
        assertEquals("", input.getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        AppHarness.idleUntil(() -> AppManager.getInstance().getChatModel().getSendingMessages("g5001").isEmpty());

        assertTrue(ChatTestViews.visibleTexts(list).contains("On my way"));
        List<ChatMsgInfo> onServer = serverMessages("g5001");
        // The last message from the pull is taken as the newest, which is the one just sent.
        ChatMsgInfo sent = onServer.get(onServer.size() - 1);
        assertEquals("On my way", sent.getContent());
        assertEquals("u1001", sent.getSenderId());
        assertEquals(ChatMsgInfo.TYPE_TEXT, sent.getType());
        // kept locally under the server's id: a new screen shows it too
        List<ChatMsgInfo> stored = AppManager.getInstance().getSharedListModel().getRecentChatMessages("g5001", 10);
        // The stored copy carries the server's message id, so the local entry was updated after
        // the send rather than kept under a temporary id.
        assertEquals(sent.getMsgId(), stored.get(stored.size() - 1).getMsgId());
        ChatActivity again = open("g5001");
        // A second screen built from the store shows all three messages.
        AppHarness.idleUntil(() -> messageList(again).getAdapter().getItemCount() == 3);
    }

    @Test
    public void blankTextIsNotSent() throws Exception {
        ChatActivity activity = open("g5001");
        RecyclerView list = messageList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        ((EditText) activity.findViewById(R.id.et_chat_input)).setText("   ");
        activity.findViewById(R.id.btn_chat_send).performClick();

        // Input made only of spaces adds no row, queues nothing and sends nothing, so the server
        // still holds its two messages.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(AppManager.getInstance().getChatModel().getSendingMessages("g5001").isEmpty());
        assertEquals(2, serverMessages("g5001").size());
    }

    @Test
    public void emoticonFromThePickerIsSent() throws Exception {
        ChatActivity activity = open("g5001");
        RecyclerView list = messageList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        // The emoticon button opens the picker pager, which the assertion below expects to be
        // visible.
        activity.findViewById(R.id.btn_chat_emoticon).performClick();
        ViewPager picker = (ViewPager) activity.findViewById(R.id.vp_chat_emoticon);
        assertEquals(View.VISIBLE, picker.getVisibility());
        List<String> names = ChatTestViews.visibleTexts(picker);
        assertTrue(names.toString(), names.contains("Smile"));
        // The pager's first page is a grid; child 1 is the second emoticon, which the checks below
        // expect to be "Love" with item id 2.
        RecyclerView grid = (RecyclerView) picker.getChildAt(0);
        ((ViewGroup) grid).getChildAt(1).performClick();

        // Picking an emoticon hides the picker and sends it at once, with no press of the send
        // button.
        assertEquals(View.GONE, picker.getVisibility());
        AppHarness.idleUntil(() -> AppManager.getInstance().getChatModel().getSendingMessages("g5001").isEmpty());
        List<ChatMsgInfo> onServer = serverMessages("g5001");
        ChatMsgInfo sent = onServer.get(onServer.size() - 1);
        assertEquals(ChatMsgInfo.TYPE_EMOTICON, sent.getType());
        // An emoticon message's content is JSON, and the name is read from its "name" field.
        assertEquals("Love", JSON.parseObject(sent.getContent()).getString("name"));
        assertEquals(2, sent.getEmoticonInfo().getItemId());
        // the chat shows the emoticon's picture (64 x 64), not the text of an unknown type
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        ImageView picture = (ImageView) row.findViewById(R.id.chatImageView);
        // The picture loads asynchronously, so the test waits until a 64-pixel-wide bitmap is in
        // place.
        AppHarness.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        // For an emoticon row the text view is hidden while the picture shows.
        assertEquals(View.GONE, row.findViewById(R.id.messageContent).getVisibility());
    }

    /** A text message from the watch, sent at the given time (seconds). */
    private static ChatMsgInfo watchText(long msgId, String text, long time) {
        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setMsgId(msgId);
        msg.setSenderId("w2001");
        msg.setSenderName("Tom");
        msg.setType(ChatMsgInfo.TYPE_TEXT);
        msg.setContent(text);
        // Time is stored as a string of seconds; the tests below use 1000 and 1100 with ids 1 and
        // 2.
        msg.setTime(String.valueOf(time));
        return msg;
    }

    @Test
    public void olderHistoryInsertedAboveShowsEveryRow() throws Exception {
        ChatActivity activity = open("g5001");
        RecyclerView list = messageList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // Lays the list out once before the insert, so rows are already bound when history goes
        // above them.
        ChatTestViews.visibleTexts(list);

        List<ChatMsgInfo> older = new ArrayList<>();
        older.add(watchText(1, "Good morning.", 1000));
        older.add(watchText(2, "Breakfast is ready.", 1100));
        ((ChatMsgAdapter) list.getAdapter()).insertMessages(older, 0);

        // Lays the list out again, so positions 0 to 3 have holders;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        ChatTestViews.visibleTexts(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.messageContent)).getText().toString());
        }
        // The older messages come first and in the order given, followed by the two seeded ones.
        assertEquals(Arrays.asList("Good morning.", "Breakfast is ready.",
                "Dad, I am at school now.", "Can you pick me up at four?"), rows);
    }

    /** A head image of the given width, as a file in the app's cache. */
    private static String headImage(String name, int width) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank square PNG whose width identifies it: avatarWidth can tell which file ended
            // up in an avatar.
            Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static int avatarWidth(RecyclerView.ViewHolder holder) {
        ImageView avatar = (ImageView) holder.itemView.findViewById(R.id.messageAvatar);
        // Returns -1 while no bitmap has loaded, so a width check never passes on a placeholder or
        // an empty image.
        return avatar.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void reboundRowKeepsTheNewSendersAvatar() throws Exception {
        ChatActivity activity = open("g5001");
        List<ChatMsgInfo> rows = new ArrayList<>();
        rows.add(watchText(1, "Good morning.", 1000));
        rows.add(watchText(2, "Breakfast is ready.", 1100));
        rows.get(0).setSenderHeadImageUrl(headImage("head_a.png", 10));
        rows.get(1).setSenderHeadImageUrl(headImage("head_b.png", 20));
        // The adapter is built directly on the two rows, and holders are created and bound by
        // hand, without the RecyclerView's own layout.
        ChatMsgAdapter adapter = new ChatMsgAdapter(activity, rows, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(messageList(activity), 1);
        adapter.onBindViewHolder(holder, 1);
        // The holder first shows row 1's 20-pixel avatar.
        AppHarness.idleUntil(() -> avatarWidth(holder) == 20);

        // the holder shows the first row, then the second again, before the first avatar came in
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // A second holder bound to row 0 waits until the 10-pixel image loads, so the first
        // holder's stale load has also had time to finish.
        RecyclerView.ViewHolder other = adapter.onCreateViewHolder(messageList(activity), 1);
        adapter.onBindViewHolder(other, 0);
        AppHarness.idleUntil(() -> avatarWidth(other) == 10);

        // The rebound holder must still show row 1's 20-pixel avatar, and the late 10-pixel load
        // must not land on it.
        assertEquals(20, avatarWidth(holder));
    }

    @Test
    public void leavingTheChatFreesItsPlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so the screen's players
        // can be counted and inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", "g5001");
        // Drives the screen through its whole lifecycle without waiting for any messages.
        Robolectric.buildActivity(ChatActivity.class, intent).setup().pause().stop().destroy();

        assertEquals(1, players.size());
        // The single player the screen made must be in the END state once the screen is destroyed,
        // which is the state MediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void groupTheAccountIsNotInShowsAnError() throws Exception {
        // g404 is not among the account's groups loaded in setUp.
        ChatActivity activity = open("g404");
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());

        // The list stays empty and the screen stays open behind the error dialog rather than
        // finishing.
        assertEquals(0, messageList(activity).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }
}
