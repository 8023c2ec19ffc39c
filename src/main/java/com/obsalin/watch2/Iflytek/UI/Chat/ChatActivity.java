/*
 * Runs the chat screen of one group. loadMessages rebuilds the shown list from the stored messages
 * plus those still sending. pullMessages asks the chat model for messages newer than lastMsgId;
 * their arrival reloads the list through chatMsgChangeSubject. Text, emoticon, voice and captured
 * photo or video are each built by newMessage and passed to send. send appends the message at once
 * and hands it to the chat model, whose taskChanged events update that row. Four model subjects
 * are subscribed in onCreate under this.toString() and all are dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.iflytek.cloud.storage.CloudStorage;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.EmoticonInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.IMTask;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 群组聊天: the messages of one group (INTENT_KEY_GROUP_ID), from the local chat store and pulled
 * from the server, with text and emoticon sending. Messages being sent stay at the end of the list
 * until the server has them.
 */
public class ChatActivity extends BaseActivity {
    /**
     * How many of the latest stored messages the list shows.
     */
    private static final int MESSAGE_LIMIT = 100;
    /**
     * Longest voice message, in seconds; a shorter press than one second sends nothing.
     */
    private static final int VOICE_LIMIT_SECONDS = 60;
    /**
     * Matches the result of ChatCaptureActivity in onActivityResult.
     */
    private static final int REQUEST_CAPTURE = 1;
    /**
     * Package-visible asset folder holding emoticons.json, read by loadEmoticons.
     */
    static final String EMOTICON_DIR = "emoticon/ID_8d0692b78616491eb70a7901964e7c0f";

    private String groupId;
    /**
     * The same list instance is given to ChatMsgAdapter, so each change here needs an adapter
     * notify call.
     */
    private final List<ChatMsgInfo> messages = new ArrayList<>();
    /**
     * Id of the newest stored message; the pull asks for the ones after it.
     */
    private long lastMsgId = 0;

    private RecyclerView messageList;
    private EditText inputText;
    private ViewPager emoticonPager;
    private ChatMsgAdapter adapter;
    private CloudStorage cloudStorage;
    private AudioRecorder audioRecorder;
    /**
     * Time of ACTION_DOWN on the voice button, used by sendVoice to measure the press.
     */
    private long recordStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Read once; every load, pull, send and filter below uses this group.
        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        showGroupName();

        cloudStorage = CloudStorage.createCloudStorage(this, "YOUR_IFLYTEK_APP_ID");
        cloudStorage.setIsTestUrlString(false);
        // Files the adapter downloads through cloudStorage land under the app cache in "chat".
        cloudStorage.setDownloadPath(new File(getCacheDir(), "chat").getAbsolutePath());

        messageList = findViewById(R.id.rv_chat_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks from the end, so a short conversation sits at the bottom like a chat.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        adapter = new ChatMsgAdapter(this, messages, cloudStorage);
        messageList.setAdapter(adapter);

        inputText = findViewById(R.id.et_chat_input);
        findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        emoticonPager = findViewById(R.id.vp_chat_emoticon);
        EmoticonPagerAdapter emoticonAdapter = new EmoticonPagerAdapter(this);
        emoticonAdapter.setEmoticons(loadEmoticons());
        emoticonPager.setAdapter(emoticonAdapter);
        findViewById(R.id.btn_chat_emoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the emoticon picker between visible and gone.
                emoticonPager.setVisibility(emoticonPager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.btn_chat_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, GroupSetActivity.class);
                intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_chat_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChatActivity.this, ChatCaptureActivity.class), REQUEST_CAPTURE);
            }
        });
        // Voice recordings are written into the shared model's "chat" directory.
        audioRecorder = AudioRecorder.getInstance(
                AppManager.getInstance().getSharedModel().getDirectory(this, "chat").getPath());
        findViewById(R.id.btn_chat_voice).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press and hold: down starts recording, up sends, cancel drops it. Returning true
                // keeps the later events of the gesture coming to this listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordStart = SystemClock.elapsedRealtime();
                        audioRecorder.start(VOICE_LIMIT_SECONDS);
                        break;
                    case MotionEvent.ACTION_UP:
                        sendVoice();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        audioRecorder.cancel();
                        break;
                }
                return true;
            }
        });

        // Every subscription is filed under this.toString(), so onDestroy drops them together.
        Subscription msgChanged = AppManager.getInstance().getChatModel().chatMsgChangeSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        loadMessages();
                    }
                });
        SubscriptionManager.add(this.toString(), msgChanged);
        Subscription taskChanged = AppManager.getInstance().getChatModel().taskChanged
                .subscribe(new Action1<IMTask>() {
                    @Override
                    public void call(IMTask task) {
                        // taskChanged carries tasks of every group; only this group's are handled.
                        if (groupId.equals(task.getMsgInfo().getGroupId())) {
                            onTaskChanged(task);
                        }
                    }
                });
        SubscriptionManager.add(this.toString(), taskChanged);
        Subscription groupsChanged = AppManager.getInstance().getChatModel().groupsChanged
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        showGroupName();
                    }
                });
        SubscriptionManager.add(this.toString(), groupsChanged);

        // A "msg" push counts the group's new message as unread: pull it while the chat is open.
        Subscription unread = AppManager.getInstance().getSharedListModel().unreadSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        pullMessages();
                    }
                });
        SubscriptionManager.add(this.toString(), unread);

        // A notification can open a group the model has not loaded yet.
        if (AppManager.getInstance().getChatModel().getGroup(groupId) == null) {
            AppManager.getInstance().getChatModel().fetchGroups(new TokenRequest());
        }
        // Stored messages show at once; the pull then reloads the list when new ones arrive.
        loadMessages();
        pullMessages();
    }

    @Override
    protected void onDestroy() {
        // Drops the four subscriptions before the activity goes, so no subject calls into a
        // destroyed screen.
        SubscriptionManager.unsubscribe(this.toString());
        adapter.stopVoice();
        adapter.release();
        super.onDestroy();
    }

    /**
     * Called by EmoticonPagerAdapter: sends the emoticon and closes the picker.
     */
    public void onEmoticonClick(EmoticonInfo info) {
        // The content is the emoticon serialized as a JSON string.
        ChatMsgInfo msg = newMessage(ChatMsgInfo.TYPE_EMOTICON, info.toJSONObject().toJSONString());
        msg.setEmoticonInfo(info);
        emoticonPager.setVisibility(View.GONE);
        send(msg);
    }

    /**
     * ChatCaptureActivity's photo (type 0) or video (type 1), as a file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, another request code or a missing intent is ignored.
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null) {
            return;
        }
        String path = data.getStringExtra("INTENT_KEY_FILE_PATH");
        // A path that is empty or not an existing file sends nothing, silently.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return;
        }
        if (data.getIntExtra("INTENT_KEY_CAPTURE_TYPE", 0) == 1) {
            ChatMsgInfo msg = newMessage(ChatMsgInfo.TYPE_VIDEO, null);
            // A missing duration extra counts as 1.
            msg.setDuration(data.getIntExtra("INTENT_KEY_VIDEO_DURATION", 1));
            msg.setFilePath(path);
            send(msg);
        } else {
            ChatMsgInfo msg = newMessage(ChatMsgInfo.TYPE_IMAGE, null);
            msg.setFilePath(path);
            send(msg);
        }
    }

    /**
     * The press ended: a recording of at least a second is sent, a shorter one is dropped.
     */
    private void sendVoice() {
        // Measured from the press, not from the recorder, so it is the length the user held the
        // button.
        long elapsed = SystemClock.elapsedRealtime() - recordStart;
        // Stopped before the length check, so the file is finalized in both cases.
        audioRecorder.stop();
        String path = audioRecorder.getOutputPath();
        // An 800 ms press is below the 1000 ms minimum, so the file is cancelled and a toast
        // shown.
        if (elapsed < 1000) {
            audioRecorder.cancel();
            Toast.makeText(this, R.string.chat_voice_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing or empty file means the recorder produced nothing.
        if (path == null || new File(path).length() == 0) {
            Toast.makeText(this, R.string.chat_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatMsgInfo msg = newMessage(ChatMsgInfo.TYPE_VOICE, null);
        // Whole seconds, capped: 2900 ms gives 2, and 61500 ms gives 61, cut to 60.
        msg.setDuration((int) Math.min(VOICE_LIMIT_SECONDS, elapsed / 1000));
        msg.setFilePath(path);
        send(msg);
    }

    /**
     * Called by ChatMsgAdapter when an image has loaded and its row has its final height.
     */
    public void onChatImageLoaded() {
        scrollToBottom();
    }

    private void showGroupName() {
        GroupInfo group = AppManager.getInstance().getChatModel().getGroup(groupId);
        if (group == null) {
            setTitleRes(R.string.chat_title);
        } else {
            // The watch name is shown when the group has no name of its own.
            setTitle(TextUtils.isEmpty(group.getName()) ? group.getWatchName() : group.getName());
        }
    }

    /**
     * Shows the latest stored messages, then the ones still being sent.
     */
    private void loadMessages() {
        List<ChatMsgInfo> stored = AppManager.getInstance().getSharedListModel()
                .getRecentChatMessages(groupId, MESSAGE_LIMIT);
        for (ChatMsgInfo msg : stored) {
            // Only grows, so a reload never makes the next pull ask for older messages again.
            lastMsgId = Math.max(lastMsgId, msg.getMsgId());
        }
        messages.clear();
        messages.addAll(stored);
        // Messages still being sent go after the stored ones, keeping them at the end until
        // stored.
        messages.addAll(AppManager.getInstance().getChatModel().getSendingMessages(groupId));
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    private void pullMessages() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // A background pull shows no loading dialog while it runs.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                // Success reloads the list through chatMsgChangeSubject.
                if (request.isDone() && request.resultCode != 10000) {
                    ErrorDialogHelper.showErrorCode(ChatActivity.this, R.string.chat_title, request.resultCode);
                }
            }
        });
        // Asks only for messages after lastMsgId; 0 before anything is stored.
        AppManager.getInstance().getChatModel().fetchMessages(request, groupId, lastMsgId);
    }

    /**
     * An empty or blank text is not sent.
     */
    private void sendText() {
        // Leading and trailing spaces are trimmed, so "  hi " is sent as "hi".
        String text = inputText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        inputText.setText("");
        send(newMessage(ChatMsgInfo.TYPE_TEXT, text));
    }

    private ChatMsgInfo newMessage(int type, String content) {
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setGroupId(groupId);
        msg.setSenderId(user.getId());
        msg.setSenderName(user.getName());
        msg.setSenderHeadImageUrl(user.getHeadImage());
        msg.setType(type);
        msg.setContent(content);
        // Unix time in whole seconds as a string: 12345678 ms becomes "12345".
        msg.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        // The user's own message is marked read from the start.
        msg.setState(ChatMsgInfo.STATE_READ);
        return msg;
    }

    private void send(ChatMsgInfo msg) {
        // Appended before sending so it shows immediately; its later state arrives through
        // onTaskChanged.
        messages.add(msg);
        adapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
        AppManager.getInstance().getChatModel().sendChatMessage(msg);
    }

    /**
     * A sent message is stored under the server's id from now on. A failed one is stored too, and
     * the user is told it was not sent.
     */
    private void onTaskChanged(IMTask task) {
        if (task.getState() == IMTask.NetTaskState.Success) {
            // Keeps the next pull from fetching the message just sent again.
            lastMsgId = Math.max(lastMsgId, task.getMsgInfo().getMsgId());
        } else if (task.getState() == IMTask.NetTaskState.Fail) {
            ErrorDialogHelper.showErrorResId(this, R.string.chat_send_failed);
        }
        // Found through ChatMsgInfo's equals. If a reload has already replaced the list, there may
        // be no match and nothing is notified.
        int position = messages.indexOf(task.getMsgInfo());
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    private void scrollToBottom() {
        if (!messages.isEmpty()) {
            messageList.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * The emoticon package's index (emoticons.json: name and item_id of each); none when the
     * package is missing.
     */
    private List<EmoticonInfo> loadEmoticons() {
        List<EmoticonInfo> emoticons = new ArrayList<>();
        try {
            InputStream in = getAssets().open(EMOTICON_DIR + "/emoticons.json");
            try {
                // available() gives the buffer size; the loop reads until it is full or the stream
                // ends.
                byte[] data = new byte[in.available()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // Only the bytes actually read are parsed.
                JSONArray array = JSON.parseArray(new String(data, 0, read, "UTF-8"));
                for (int i = 0; i < array.size(); i++) {
                    emoticons.add(new EmoticonInfo(array.getJSONObject(i)));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emoticons;
    }
}
