package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import com.alibaba.fastjson.JSONObject;

/**
 * 获得豆子: beans earned by finishing a task.
 */
public class RewardRecordObtainInfo extends RewardRecordInfo {
    private int rewardObtainNum;

    /**
     * The keys of RewardRecordInfo and "reward_obtain_num".
     */
    public RewardRecordObtainInfo(JSONObject json) {
        super(json);
        rewardObtainNum = json.getIntValue("reward_obtain_num");
    }

    public int getRewardObtainNum() {
        return rewardObtainNum;
    }
}
