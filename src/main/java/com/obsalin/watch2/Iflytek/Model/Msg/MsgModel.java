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
import java.util.HashSet;
import java.util.List;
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

    public void release() {
    }
}
