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
    public void requestDeleteBindRequests(final TokenRequest request, String ids) {
        request.url = "https://api.service.example/watch/deletebindrequests";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params.put("ids", ids);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void release() {
        bindRequestList = new ArrayList<>();
        readRequestIdMap = new HashMap<>();
    }
}
