package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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
    private static final String EMOTICON_DIR = "emoticon/ID_8d0692b78616491eb70a7901964e7c0f";

    private String groupId;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        showGroupName();

        cloudStorage = CloudStorage.createCloudStorage(this, "YOUR_IFLYTEK_APP_ID");
        cloudStorage.setIsTestUrlString(false);
        cloudStorage.setDownloadPath(new File(getCacheDir(), "chat").getAbsolutePath());

        messageList = (RecyclerView) findViewById(R.id.rv_chat_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        adapter = new ChatMsgAdapter(this, messages, cloudStorage);
        messageList.setAdapter(adapter);

        inputText = (EditText) findViewById(R.id.et_chat_input);
        findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        emoticonPager = (ViewPager) findViewById(R.id.vp_chat_emoticon);
        EmoticonPagerAdapter emoticonAdapter = new EmoticonPagerAdapter(this);
        emoticonAdapter.setEmoticons(loadEmoticons());
        emoticonPager.setAdapter(emoticonAdapter);
        findViewById(R.id.btn_chat_emoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emoticonPager.setVisibility(emoticonPager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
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

        // A notification can open a group the model has not loaded yet.
        if (AppManager.getInstance().getChatModel().getGroup(groupId) == null) {
            AppManager.getInstance().getChatModel().fetchGroups(new TokenRequest());
        }
        loadMessages();
        pullMessages();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribe(this.toString());
        adapter.stopVoice();
        super.onDestroy();
    }

    /**
     * Called by EmoticonPagerAdapter: sends the emoticon and closes the picker.
     */
    public void onEmoticonClick(EmoticonInfo info) {
        ChatMsgInfo msg = newMessage(ChatMsgInfo.TYPE_EMOTICON, info.toJSONObject().toJSONString());
        msg.setEmoticonInfo(info);
        emoticonPager.setVisibility(View.GONE);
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
            lastMsgId = Math.max(lastMsgId, msg.getMsgId());
        }
        messages.clear();
        messages.addAll(stored);
        messages.addAll(AppManager.getInstance().getChatModel().getSendingMessages(groupId));
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    private void pullMessages() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                // Success reloads the list through chatMsgChangeSubject.
                if (request.isDone() && request.resultCode != 10000) {
                    ErrorDialogHelper.showErrorCode(ChatActivity.this, R.string.chat_title, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getChatModel().fetchMessages(request, groupId, lastMsgId);
    }

    /**
     * An empty or blank text is not sent.
     */
    private void sendText() {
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
        msg.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        msg.setState(ChatMsgInfo.STATE_READ);
        return msg;
    }

    private void send(ChatMsgInfo msg) {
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
            lastMsgId = Math.max(lastMsgId, task.getMsgInfo().getMsgId());
        } else if (task.getState() == IMTask.NetTaskState.Fail) {
            ErrorDialogHelper.showErrorResId(this, R.string.chat_send_failed);
        }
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
                byte[] data = new byte[in.available()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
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
