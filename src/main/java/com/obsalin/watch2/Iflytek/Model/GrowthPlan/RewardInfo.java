package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 奖励: a reward the child can exchange beans for.
 */
public class RewardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String icon;
    /**
     * 兑换所需豆数
     */
    private int integralCost;
    private int exchangeCondition;
    private int countLimitType;
    private int countRemains;

    public RewardInfo() {
    }

    public RewardInfo(JSONObject json) {
        title = json.getString("title");
        icon = json.getString("icon");
        integralCost = json.getIntValue("integral_cost");
        exchangeCondition = json.getIntValue("exchange_condition");
        countLimitType = json.getIntValue("count_limit_type");
        countRemains = json.getIntValue("count_remains");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getIntegralCost() {
        return integralCost;
    }

    public void setIntegralCost(int integralCost) {
        this.integralCost = integralCost;
    }

    public int getExchangeCondition() {
        return exchangeCondition;
    }

    public void setExchangeCondition(int exchangeCondition) {
        this.exchangeCondition = exchangeCondition;
    }

    public int getCountLimitType() {
        return countLimitType;
    }

    public void setCountLimitType(int countLimitType) {
        this.countLimitType = countLimitType;
    }

    public int getCountRemains() {
        return countRemains;
    }

    public void setCountRemains(int countRemains) {
        this.countRemains = countRemains;
    }
}
