package com.obsalin.watch2.Iflytek.Model.Shared;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

/**
 * The Shared area's model, created by AppManager.
 */
public class SharedModel extends ResultCodeMapper {
    /**
     * The logged-in user's token, as file download URLs carry it; "" when nobody is logged in.
     */
    public String getToken() {
        String token = AppManager.getInstance().getUserModel().getUser().getToken();
        return token == null ? "" : token;
    }

    /**
     * 获取绑定请求
     * Extras "is_have_unhandled_bind_request" (Boolean): some request in "list" still waits for
     * the admin (bind_state 0).
     *
     * @param request 请求参数对象
     */
    public void fetchBindRequests(final TokenRequest request) {
        request.url = "https://api.service.example/watch/getbindrequests";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    boolean unhandled = false;
                    JSONArray list = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.getJSONObject(i).getIntValue("bind_state") == 0) {
                                unhandled = true;
                            }
                        }
                    }
                    request.extras.put("is_have_unhandled_bind_request", unhandled);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
