package com.obsalin.watch2.Iflytek.Model.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Msg area's model; AppManager creates it and releases it at logout.
 */
public class MsgModel extends ResultCodeMapper {
    /**
     * Ids of the watches the last unread-message request brought unread messages for.
     */
    private Set<String> unreadWatchIds = new HashSet<>();

    /**
     * 消息通知变化事件: fired after new notifications were stored in WatchDatabase
     */
    public rx.subjects.PublishSubject<Integer> msgChanged = rx.subjects.PublishSubject.create();

    /**
     * 绑定请求变化事件: fired after the stored bind requests or their read markers changed
     */
    public rx.subjects.PublishSubject<Integer> requestChanged = rx.subjects.PublishSubject.create();

    /**
     * The bind requests of every watch, oldest first, as the server listed them last.
     */
    private List<BindRequestInfo> bindRequestList = new ArrayList<>();

    /**
     * Per watch id, the id of the newest bind request marked read.
     */
    private Map<String, Long> readRequestIdMap = new HashMap<>();

    /**
     * True when the last unread-message request brought an unread message for this watch.
     */
    public boolean hasUnreadMsg(String watchId) {
        return unreadWatchIds.contains(watchId);
    }

    /**
     * 获取未读消息
     * The unread notification messages of every watch bound to the user. They are saved in the
     * message table of WatchDatabase, where the message screens and the contact-addition prompt
     * read them.
     *
     * @param request 请求参数对象
     */
    public void requestUnreadMsg(final TokenRequest request) {
        request.url = "https://api.service.example/msg/getunreadmsg";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    List<MsgInfo> msgList = new ArrayList<>();
                    Set<String> watchIds = new HashSet<>();
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            // "data" is JSON text and is kept as text; "time" is in
                            // MsgInfo.TIME_SDF format.
                            JSONObject item = array.getJSONObject(i);
                            MsgInfo msgInfo = new MsgInfo();
                            msgInfo.setId(item.getString("id"));
                            msgInfo.setWatchId(item.getString("watchid"));
                            msgInfo.setType(item.getIntValue("type"));
                            msgInfo.setTitle(item.getString("msg"));
                            msgInfo.setTime(item.getString("time"));
                            msgInfo.setData(item.getString("data"));
                            msgInfo.setState(item.getIntValue("is_read"));
                            msgList.add(msgInfo);
                            if (msgInfo.getState() == 0) {
                                watchIds.add(msgInfo.getWatchId());
                            }
                        }
                    }
                    AppManager.getInstance().getSharedListModel().saveMsgNotifications(msgList);
                    unreadWatchIds = watchIds;
                    request.extras.put("list", msgList);
                    request.extras.put("has_more_data",
                            JSON.parseObject(request.responseBody).getBooleanValue("has_more_data"));
                    msgChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The bind requests of every watch, oldest first (a copy).
     */
    public List<BindRequestInfo> getAllBindRequestList() {
        return new ArrayList<>(bindRequestList);
    }

    /**
     * The bind requests of one watch, oldest first.
     */
    public List<BindRequestInfo> getBindRequestList(String watchId) {
        List<BindRequestInfo> list = new ArrayList<>();
        for (BindRequestInfo info : bindRequestList) {
            if (info.getWatchId() != null && info.getWatchId().equals(watchId)) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Replaces the stored bind requests (of every watch), oldest first by id.
     */
    public void saveBindRequestList(List<BindRequestInfo> list) {
        List<BindRequestInfo> sorted = new ArrayList<>(list);
        java.util.Collections.sort(sorted, new java.util.Comparator<BindRequestInfo>() {
            @Override
            public int compare(BindRequestInfo a, BindRequestInfo b) {
                return Long.compare(a.getId(), b.getId());
            }
        });
        bindRequestList = sorted;
        requestChanged.onNext(0);
    }

    /**
     * Drops the stored bind requests of one watch.
     */
    public void clearBindRequestList(String watchId) {
        List<BindRequestInfo> kept = new ArrayList<>();
        for (BindRequestInfo info : bindRequestList) {
            if (info.getWatchId() == null || !info.getWatchId().equals(watchId)) {
                kept.add(info);
            }
        }
        bindRequestList = kept;
        requestChanged.onNext(0);
    }

    /**
     * Marks the watch's bind requests up to and including lastId read.
     */
    public void markRequestsRead(String watchId, long lastId) {
        readRequestIdMap.put(watchId, lastId);
        requestChanged.onNext(0);
    }

    /**
     * Per watch id, the id of the newest bind request marked read.
     */
    public Map<String, Long> getReadRequestIdMap() {
        return readRequestIdMap;
    }

    /**
     * The same markers as getReadRequestIdMap: the newest read request per watch.
     */
    public Map<String, Long> getLastReadRequestIdMap() {
        return readRequestIdMap;
    }

    /**
     * True when some stored request is unread, waiting, and newer than its watch's read marker.
     */
    public boolean hasUnreadBindRequest() {
        for (BindRequestInfo info : bindRequestList) {
            Long readId = readRequestIdMap.get(info.getWatchId());
            if (info.isUnreadRequest() && (readId == null || info.getId() > readId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理绑定请求: approve (state 1) or reject (state 2) one bind request. The caller updates the
     * stored list on success.
     *
     * @param request 请求参数对象
     */
    public void requestHandleBind(final TokenRequest request, long bindId, int state) {
        request.url = "https://api.service.example/watch/handlebindrequest";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params.put("id", String.valueOf(bindId));
        request.params.put("bind_state", String.valueOf(state));
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 删除绑定请求
     *
     * @param request 请求参数对象
     * @param ids     the request ids, comma separated
     */
    public void requestDeleteBindRequests(final TokenRequest request, final String ids) {
        request.url = "https://api.service.example/watch/deletebindrequests";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params.put("ids", ids);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    // the deleted requests leave the stored list too
                    List<String> idList = java.util.Arrays.asList(ids.split(","));
                    List<BindRequestInfo> kept = new ArrayList<>();
                    for (BindRequestInfo info : bindRequestList) {
                        if (!idList.contains(String.valueOf(info.getId()))) {
                            kept.add(info);
                        }
                    }
                    bindRequestList = kept;
                    requestChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The current watch's messages (of every category) and bind requests, newest first, merged by
     * time. A negative count asks for up to -count entries older than the anchors, a positive one
     * for up to count entries newer; an anchor of -2 means none of that kind is shown, so every
     * entry of that kind qualifies.
     */
    public List<Object> getLocalMsgList(long msgId, long bindRequestId, int count) {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        List<Integer> types = new ArrayList<>();
        for (int category : new int[]{MsgInfo.CATEGORY_HEALTH, MsgInfo.CATEGORY_BATTERY,
                MsgInfo.CATEGORY_SOS_TASK, MsgInfo.CATEGORY_FAMILY, MsgInfo.CATEGORY_SYSTEM}) {
            types.addAll(MsgInfo.getTypeListByCategory(category));
        }
        final boolean older = count < 0;
        List<Object> list = new ArrayList<>();
        for (MsgInfo info : AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId, types)) {
            long id = Long.parseLong(info.getId());
            if (msgId == -2 || (older ? id < msgId : id > msgId)) {
                list.add(info);
            }
        }
        for (BindRequestInfo info : getBindRequestList(watchId)) {
            if (bindRequestId == -2 || (older ? info.getId() < bindRequestId : info.getId() > bindRequestId)) {
                list.add(info);
            }
        }
        java.util.Collections.sort(list, new java.util.Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare(timeOf(b), timeOf(a));
            }
        });
        int limit = Math.abs(count);
        if (older) {
            return new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
        }
        // the newest entries past the anchors, still newest first
        return new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size()));
    }

    private static long timeOf(Object entry) {
        if (entry instanceof BindRequestInfo) {
            return ((BindRequestInfo) entry).getTime() * 1000L;
        }
        try {
            return MsgInfo.TIME_SDF.parse(((MsgInfo) entry).getTime()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Marks the watch's stored messages and its bind requests read.
     */
    public void markMsgRead(String watchId) {
        AppManager.getInstance().getSharedListModel().markMsgsReadByWatch(watchId);
        List<BindRequestInfo> requests = getBindRequestList(watchId);
        if (!requests.isEmpty()) {
            markRequestsRead(watchId, requests.get(requests.size() - 1).getId());
        }
        unreadWatchIds.remove(watchId);
    }

    /**
     * Deletes one message (a notification or a short message) of the watch from the local store
     * and asks the server to drop it too, so the next pull does not bring it back.
     */
    public void deleteMsg(String watchId, String msgId) {
        AppManager.getInstance().getSharedListModel().deleteMsgNotification(watchId, msgId);
        List<MsgInfo> smsList = smsMap.get(watchId);
        if (smsList != null) {
            for (int i = smsList.size() - 1; i >= 0; i--) {
                if (smsList.get(i).getId().equals(msgId)) {
                    smsList.remove(i);
                }
            }
        }
        final TokenRequest request = new TokenRequest();
        request.url = "https://api.service.example/msg/deletemsg";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params.put("watchid", watchId);
        request.params.put("ids", msgId);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 短信变化事件: fired after pullSmsList stored new short messages
     */
    public rx.subjects.PublishSubject<Integer> newMsgObservable = rx.subjects.PublishSubject.create();

    /**
     * Per watch id, the short messages the watch received, newest first.
     */
    private Map<String, List<MsgInfo>> smsMap = new HashMap<>();

    /**
     * 拉取手表短信: the current watch's short messages newer than the newest one stored, a page at a
     * time; "has_more_data" in the extras tells whether another page waits.
     *
     * @param request 请求参数对象
     */
    public void pullSmsList(final TokenRequest request) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        final List<MsgInfo> stored = getSmsList(watchId);
        request.url = "https://api.service.example/msg/getsmslist";
        request.method = OurRequest.ResRequestMethod.Get;
        request.params.put("watchid", watchId);
        request.params.put("after_id", stored.isEmpty() ? "0" : stored.get(0).getId());
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject json = JSON.parseObject(request.responseBody);
                    JSONArray array = json.getJSONArray("list");
                    int added = 0;
                    // the server lists them oldest first
                    for (int i = 0; array != null && i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        MsgInfo msgInfo = new MsgInfo();
                        msgInfo.setId(item.getString("id"));
                        msgInfo.setWatchId(watchId);
                        msgInfo.setTitle(item.getString("msg"));
                        msgInfo.setTime(item.getString("time"));
                        msgInfo.setData(item.getString("data"));
                        msgInfo.setData2(item.getString("data2"));
                        msgInfo.setState(item.getIntValue("is_read"));
                        if (stored.isEmpty() || Long.parseLong(msgInfo.getId()) > Long.parseLong(stored.get(0).getId())) {
                            stored.add(0, msgInfo);
                            added++;
                        }
                    }
                    request.extras.put("has_more_data", json.getBooleanValue("has_more_data"));
                    if (added > 0) {
                        newMsgObservable.onNext(0);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    private List<MsgInfo> getSmsList(String watchId) {
        List<MsgInfo> list = smsMap.get(watchId);
        if (list == null) {
            list = new ArrayList<>();
            smsMap.put(watchId, list);
        }
        return list;
    }

    /**
     * The current watch's stored short messages, newest first: for a negative count up to -count
     * older than the anchor id, for a positive one up to count newer; -2 means no anchor. Each
     * entry is a copy, so callers may rewrite its title.
     */
    public List<MsgInfo> querySmsList(long anchorId, int count) {
        List<MsgInfo> stored = getSmsList(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        List<MsgInfo> list = new ArrayList<>();
        for (MsgInfo info : stored) {
            long id = Long.parseLong(info.getId());
            if (anchorId == -2 || (count < 0 ? id < anchorId : id > anchorId)) {
                MsgInfo copy = new MsgInfo();
                copy.setId(info.getId());
                copy.setWatchId(info.getWatchId());
                copy.setTitle(info.getTitle());
                copy.setTime(info.getTime());
                copy.setData(info.getData());
                copy.setData2(info.getData2());
                copy.setState(info.getState());
                list.add(copy);
            }
        }
        int limit = Math.abs(count);
        if (count < 0) {
            return new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
        }
        return new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size()));
    }

    /**
     * Marks the watch's stored short messages read.
     */
    public void markSmsRead(String watchId) {
        for (MsgInfo info : getSmsList(watchId)) {
            info.setState(1);
        }
    }

    public void release() {
        bindRequestList = new ArrayList<>();
        readRequestIdMap = new HashMap<>();
        smsMap = new HashMap<>();
        unreadWatchIds = new HashSet<>();
    }
}
