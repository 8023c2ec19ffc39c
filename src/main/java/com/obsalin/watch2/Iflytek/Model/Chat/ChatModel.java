package com.obsalin.watch2.Iflytek.Model.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.storage.CloudStorage;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chat area's model; AppManager creates it and releases it at logout.
 * Holds the user's chat groups, pulls a group's messages into WatchDatabase's chat table and
 * sends messages through a queue of IMTasks.
 */
public class ChatModel extends ResultCodeMapper {
    /**
     * Fired after a group list request stored a new list.
     */
    public rx.subjects.PublishSubject<Integer> groupsChanged = rx.subjects.PublishSubject.create();

    /**
     * Fired when messages were added to the local chat store (a pull, or a call record).
     */
    public rx.subjects.PublishSubject<Integer> chatMsgChangeSubject = rx.subjects.PublishSubject.create();

    /**
     * Fired with the task whose send state changed.
     */
    public rx.subjects.PublishSubject<IMTask> taskChanged = rx.subjects.PublishSubject.create();

    /**
     * Fired when a group list request failed.
     */
    public rx.subjects.PublishSubject<Integer> errorEvents = rx.subjects.PublishSubject.create();

    /**
     * The user's chat groups, as the last group list request returned them.
     */
    private List<GroupInfo> groupList = new ArrayList<>();

    /**
     * Messages being sent, oldest first; a task leaves the queue when it succeeds or fails.
     */
    private final List<IMTask> tasks = new ArrayList<>();

    private CloudStorage cloudStorage;

    /**
     * Returns a new list holding the cached groups.
     */
    public List<GroupInfo> getGroupList() {
        return new ArrayList<>(groupList);
    }

    // Same as getGroupList
    public List<GroupInfo> getGroups() {
        return getGroupList();
    }

    /**
     * The cached group with this id, or null.
     */
    public GroupInfo getGroup(String groupId) {
        for (GroupInfo group : groupList) {
            if (group.getId() != null && group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 获取群组列表
     *
     * @param request 请求参数对象
     */
    public void requestGroupList(final TokenRequest request) {
        request.url = "https://api.service.example/chat/getgrouplist";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    // A missing or empty "list" leaves no groups. The list is also handed back in
                    // extras under "list".
                    List<GroupInfo> groups = new ArrayList<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            groups.add(new GroupInfo(array.getJSONObject(i)));
                        }
                    }
                    groupList = groups;
                    request.extras.put("list", groups);
                    groupsChanged.onNext(0);
                } else if (request.isDone()) {
                    errorEvents.onNext(request.resultCode);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // Same as requestGroupList
    public void fetchGroups(TokenRequest request) {
        requestGroupList(request);
    }

    // Same as requestGroupList; the 10009 error dialog refreshes the groups through it
    public void submit(TokenRequest request) {
        requestGroupList(request);
    }

    /**
     * 拉取群组聊天消息
     * The server answers the messages of the group newer than lastMsgId, oldest first. Messages
     * from others are saved in WatchDatabase (the user's own are saved when they are sent), and
     * chatMsgChangeSubject fires. The messages are also handed back in extras under "list".
     *
     * @param request   请求参数对象
     * @param groupId   群组id
     * @param lastMsgId 本地最新消息id, 0 for all
     */
    public void fetchMessages(final TokenRequest request, final String groupId, long lastMsgId) {
        request.url = "https://api.service.example/chat/getmsglist";
        request.params.put("groupid", groupId);
        request.params.put("last_msgid", String.valueOf(lastMsgId));
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    List<ChatMsgInfo> messages = new ArrayList<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            messages.add(parseMessage(array.getJSONObject(i), groupId));
                        }
                    }
                    AppManager.getInstance().getSharedListModel().saveChatMessages(messages);
                    request.extras.put("list", messages);
                    chatMsgChangeSubject.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Keys "msgid", "sender_id", "sender_name", "sender_headimageurl", "type", "content",
     * "time" (seconds) and "duration" (seconds of voice).
     */
    private static ChatMsgInfo parseMessage(JSONObject json, String groupId) {
        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setGroupId(groupId);
        msg.setMsgId(json.getString("msgid"));
        msg.setSenderId(json.getString("sender_id"));
        msg.setSenderName(json.getString("sender_name"));
        msg.setSenderHeadImageUrl(json.getString("sender_headimageurl"));
        msg.setType(json.getIntValue("type"));
        msg.setContent(json.getString("content"));
        msg.setTime(json.getString("time"));
        msg.setDuration(json.getIntValue("duration"));
        msg.setState(ChatMsgInfo.STATE_UNREAD);
        if (msg.getType() == ChatMsgInfo.TYPE_EMOTICON) {
            msg.setEmoticonInfo(new EmoticonInfo(JSON.parseObject(msg.getContent())));
        }
        return msg;
    }

    /**
     * Queues a message for sending: it is sent at once, and taskChanged reports its progress.
     */
    public IMTask sendChatMessage(ChatMsgInfo msgInfo) {
        final IMTask task = new IMTask(msgInfo);
        tasks.add(task);
        if (msgInfo.getContent() == null && msgInfo.getFilePath() != null) {
            // A voice, photo or video message: its file goes to the cloud storage first, and the
            // message carries the stored file's id.
            task.setState(IMTask.NetTaskState.Getting);
            cloudStorage().upload(msgInfo.getFilePath(), new CloudStorage.UploadCallback() {
                @Override
                public void onUploaded(String fid) {
                    if (fid == null) {
                        task.getMsgInfo().setSendState(ChatMsgInfo.SEND_STATE_FAILED);
                        task.setState(IMTask.NetTaskState.Fail);
                    } else {
                        task.getMsgInfo().setContent(fid);
                        task.send();
                    }
                }
            });
        } else {
            task.send();
        }
        return task;
    }

    private CloudStorage cloudStorage() {
        if (cloudStorage == null) {
            cloudStorage = CloudStorage.createCloudStorage(AppManager.getInstance().getContext(), "YOUR_IFLYTEK_APP_ID");
        }
        return cloudStorage;
    }

    /**
     * Deletes the group's messages from the local chat store; the server keeps them.
     */
    public void clearMessages(String groupId) {
        AppManager.getInstance().getSharedListModel().deleteChatMessages(groupId);
        chatMsgChangeSubject.onNext(0);
    }

    /**
     * 修改群名称 (creator only). On 10000 the group list is requested again.
     */
    public void renameGroup(TokenRequest request, String groupId, String name) {
        request.params.put("groupid", groupId);
        request.params.put("name", name);
        postGroupChange(request, "https://api.service.example/chat/renamegroup");
    }

    /**
     * 添加群成员; groupId "0" makes a new group of the user, the watch and the members, whose id
     * is in extras under "groupid".
     */
    public void addMembers(final TokenRequest request, String groupId, String watchId, List<GroupMemberInfo> members) {
        StringBuilder ids = new StringBuilder();
        for (GroupMemberInfo member : members) {
            ids.append(ids.length() == 0 ? "" : ",").append(member.getId());
        }
        request.params.put("memberids", ids.toString());
        if ("0".equals(groupId)) {
            request.params.put("watchid", watchId);
            request.steps.add(new RequestStep() {
                @Override
                public void execute() {
                    if (request.resultCode == 10000) {
                        request.extras.put("groupid", JSON.parseObject(request.responseBody).getString("groupid"));
                    }
                }
            });
            postGroupChange(request, "https://api.service.example/chat/creategroup");
        } else {
            request.params.put("groupid", groupId);
            postGroupChange(request, "https://api.service.example/chat/addmembers");
        }
    }

    /**
     * 删除群成员
     */
    public void removeMembers(TokenRequest request, GroupInfo group, List<GroupMemberInfo> members) {
        StringBuilder ids = new StringBuilder();
        for (GroupMemberInfo member : members) {
            ids.append(ids.length() == 0 ? "" : ",").append(member.getId());
        }
        request.params.put("groupid", group.getId());
        request.params.put("memberids", ids.toString());
        postGroupChange(request, "https://api.service.example/chat/removemembers");
    }

    /**
     * 退出群组 (members other than the creator)
     */
    public void exitGroup(TokenRequest request, String groupId) {
        request.params.put("groupid", groupId);
        postGroupChange(request, "https://api.service.example/chat/exitgroup");
    }

    /**
     * 解散群组 (creator only)
     */
    public void dissolveGroup(TokenRequest request, String groupId) {
        request.params.put("groupid", groupId);
        postGroupChange(request, "https://api.service.example/chat/dissolvegroup");
    }

    /**
     * A change of a group on the server; on 10000 the groups are requested again, so the next
     * groupsChanged carries it.
     */
    private void postGroupChange(final TokenRequest request, String url) {
        request.url = url;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    requestGroupList(new TokenRequest());
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The messages of the group still being sent, oldest first.
     */
    public List<ChatMsgInfo> getSendingMessages(String groupId) {
        List<ChatMsgInfo> messages = new ArrayList<>();
        for (IMTask task : tasks) {
            if (task.getMsgInfo().getGroupId().equals(groupId)) {
                messages.add(task.getMsgInfo());
            }
        }
        return messages;
    }

    /**
     * 发送聊天消息
     * On 10000 the server's id of the new message is in extras under "msgid".
     *
     * @param request 请求参数对象
     * @param msgInfo 消息
     */
    public void sendMessage(final TokenRequest request, ChatMsgInfo msgInfo) {
        request.url = "https://api.service.example/chat/sendmsg";
        request.params.put("groupid", msgInfo.getGroupId());
        request.params.put("type", String.valueOf(msgInfo.getType()));
        request.params.put("content", msgInfo.getContent() == null ? "" : msgInfo.getContent());
        request.params.put("duration", String.valueOf(msgInfo.getDuration()));
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    request.extras.put("msgid", JSON.parseObject(request.responseBody).getString("msgid"));
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stores a message the user sent in the local chat store.
     */
    public void saveMsg(ChatMsgInfo msgInfo) {
        AppManager.getInstance().getSharedListModel().saveChatMessage(msgInfo);
    }

    public void removeTask(IMTask task) {
        tasks.remove(task);
    }

    public void notifyTaskChanged(IMTask task) {
        taskChanged.onNext(task);
    }

    public void release() {
        groupList = new ArrayList<>();
        tasks.clear();
    }
}
