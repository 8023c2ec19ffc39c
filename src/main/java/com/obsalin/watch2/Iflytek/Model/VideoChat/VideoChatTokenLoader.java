package com.obsalin.watch2.Iflytek.Model.VideoChat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.HashMap;

/**
 * 视频聊天数据Loader
 */
public class VideoChatTokenLoader extends ResultCodeMapper {
    public rx.subjects.PublishSubject<Integer> tokenSubject = rx.subjects.PublishSubject.create();
    public long requestTime;
    public String token;
    public JSONObject responseJson;
    /**
     * The last "watch_confirm_async" push of a chat message (ack_cmd "msg"): confirm_result and
     * confirm_extra (type, groupid, msgid). confirmObservable fires after it is set.
     */
    public JSONObject confirmData;
    public rx.subjects.PublishSubject<Integer> confirmObservable = rx.subjects.PublishSubject.create();
    /**
     * Group id and message id of the outgoing call's type-11 chat message, which a confirm push
     * must match; "" and 0 when no call waits for one.
     */
    public String confirmGroupId = "";
    public long confirmMsgId;

    /**
     * 请求视频聊天Token
     *
     * @param request 请求对象
     */
    public void requestVideoChatToken(TokenRequest request, int isForceUpdateToken) {
        // Builds a GET for the video chat client id and token. isForceUpdateToken is sent as its
        // decimal text, and provider is always "0".
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("provider", "0");
        params.put("isForceUpdateToken", String.valueOf(isForceUpdateToken)); // 是否强制更新token
        request.params = params;
        request.url = "https://api.service.example/wechat/GetVideoChatToken";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    // 视频聊天id
                    String video_chat_client_id = response.getString("video_chat_client_id");
                    // 视频聊天token
                    String video_chat_token = response.getString("video_chat_token");

                    // Only when resultCode is 10000 after mapResponse are both values written into
                    // the user info and persisted. A missing field is passed on as null.
                    UserInfo userInfo = AppManager.getInstance().getUserModel().getUser();
                    userInfo.setVideoClientId(video_chat_client_id);
                    userInfo.setVideoClientToken(video_chat_token);
                    AppManager.getInstance().getUserModel().setUser(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
