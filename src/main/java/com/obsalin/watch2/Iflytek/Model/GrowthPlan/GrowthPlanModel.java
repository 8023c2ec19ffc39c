package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The GrowthPlan area's model, created by AppManager.
 */
public class GrowthPlanModel extends ResultCodeMapper {
    /**
     * Tasks of the current watch waiting for the parent's confirmation, from the last task list.
     */
    private int unreadTaskCount = 0;
    /**
     * Reward exchange applications of the current watch waiting for review, from the last reward
     * list.
     */
    private int unreadRewardCount = 0;

    public int getUnreadTaskCount() {
        return unreadTaskCount;
    }

    public int getUnreadRewardCount() {
        return unreadRewardCount;
    }

    /**
     * 获取任务列表
     *
     * @param request   请求参数对象
     * @param beginDate 开始日期，yyyy-MM-dd
     * @param endDate   结束日期，yyyy-MM-dd
     */
    public void requestTaskList(final TokenRequest request, String beginDate, String endDate) {
        request.url = "https://api.service.example/growthplan/gettasklist";
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("begin_date", beginDate);
        request.params.put("end_date", endDate);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    unreadTaskCount = response.getIntValue("unread_count");
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取奖励列表
     *
     * @param request 请求参数对象
     */
    public void requestRewardList(final TokenRequest request) {
        request.url = "https://api.service.example/growthplan/getrewardlist";
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    unreadRewardCount = response.getIntValue("unread_count");
                    List<RewardInfo> rewards = new ArrayList<>();
                    JSONArray array = response.getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            rewards.add(new RewardInfo(array.getJSONObject(i)));
                        }
                    }
                    request.extras.put("list", rewards);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
