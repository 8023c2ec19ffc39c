package com.obsalin.watch2.Iflytek.Model.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chat area's model; AppManager creates it and releases it at logout.
 */
public class ChatModel extends ResultCodeMapper {
    /**
     * The user's chat groups, as the last group list request returned them.
     */
    private List<GroupInfo> groupList = new ArrayList<>();

    /**
     * Returns a new list holding the cached groups.
     */
    public List<GroupInfo> getGroupList() {
        return new ArrayList<>(groupList);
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
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void release() {
    }
}
