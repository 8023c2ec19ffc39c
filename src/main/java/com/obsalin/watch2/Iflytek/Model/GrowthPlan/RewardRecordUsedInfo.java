package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import com.alibaba.fastjson.JSONObject;

/**
 * 使用豆子: beans spent on a reward.
 */
public class RewardRecordUsedInfo extends RewardRecordInfo {
    private int beanConsumeNumber;

    /**
     * The keys of RewardRecordInfo and "bean_consume_number".
     */
    public RewardRecordUsedInfo(JSONObject json) {
        super(json);
        beanConsumeNumber = json.getIntValue("bean_consume_number");
    }

    public int getBeanConsumeNumber() {
        return beanConsumeNumber;
    }
}
