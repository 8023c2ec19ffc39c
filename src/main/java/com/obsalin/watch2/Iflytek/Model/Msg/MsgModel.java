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
import java.util.List;

/**
 * The Msg area's model; AppManager creates it and releases it at logout.
 */
public class MsgModel extends ResultCodeMapper {
    /**
     * 消息通知变化事件: fired after new notifications were stored in WatchDatabase
     */
    public rx.subjects.PublishSubject<Integer> msgChanged = rx.subjects.PublishSubject.create();

    /**
     * 拉取未读的消息通知
     *
     * The server answers the unread notifications of every watch bound to the account, newest
     * first; they are stored in WatchDatabase (tb_msg_notification, unread), where the screens
     * read them per watch and category. The list is also handed back in extras "list".
     */
    public void requestUnreadMsg(final TokenRequest request) {
        request.url = "https://api.service.example/msg/getunreadmsg";
        request.params = new HashMap<String, String>();
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    List<MsgInfo> msgList = new ArrayList<>();
                    JSONArray msgArray = response.getJSONArray("list");
                    if (msgArray != null) {
                        for (int i = 0; i < msgArray.size(); i++) {
                            JSONObject item = msgArray.getJSONObject(i);
                            MsgInfo msgInfo = new MsgInfo();
                            msgInfo.setId(item.getString("id"));
                            msgInfo.setWatchId(item.getString("watchid"));
                            msgInfo.setType(item.getIntValue("type"));
                            msgInfo.setTitle(item.getString("msg"));
                            msgInfo.setTime(item.getString("time"));
                            // data is JSON text; an object sent as such is kept as its text
                            msgInfo.setData(item.getString("data"));
                            msgInfo.setState(0);
                            msgList.add(msgInfo);
                        }
                    }
                    AppManager.getInstance().getSharedListModel().saveMsgNotifications(msgList);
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
