/*
 * Holds one reward, either parsed from a server JSON object or built empty for a new reward;
 * setters edit every field but the id, and toJSONObject() writes the fields back under the keys
 * the JSON constructor reads, so a parsed reward survives a round trip.
 */
package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 奖励: a reward the child can exchange beans for.
 */
public class RewardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Empty for a reward not yet saved.
     */
    private String id = "";
    private String title;
    private String icon;
    /**
     * 兑换所需豆数; -1 while a new reward has none yet.
     */
    private int integralCost = -1;
    private int exchangeCondition;
    private int countLimitType;
    private int countRemains;

    /**
     * Leaves id "" and integralCost -1, the other counts 0, and title and icon null.
     */
    public RewardInfo() {
    }

    /**
     * Keys "id", "title", "icon", "integral_cost", "exchange_condition", "count_limit_type" and
     * "count_remains"; toJSONObject() writes the same keys.
     */
    public RewardInfo(JSONObject json) {
        String rewardId = json.getString("id");
        // A missing "id" becomes "", so a reward read without an id still counts as not yet saved.
        id = rewardId == null ? "" : rewardId;
        title = json.getString("title");
        icon = json.getString("icon");
        // getIntValue gives 0 for a missing key, so a parsed reward never keeps the -1 of a new
        // one.
        integralCost = json.getIntValue("integral_cost");
        exchangeCondition = json.getIntValue("exchange_condition");
        countLimitType = json.getIntValue("count_limit_type");
        countRemains = json.getIntValue("count_remains");
    }

    /**
     * Fields go out as stored: a new reward sends "id" "" and "integral_cost" -1 unless a setter
     * changed the cost, and title or icon may be null.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("icon", icon);
        json.put("integral_cost", integralCost);
        json.put("exchange_condition", exchangeCondition);
        json.put("count_limit_type", countLimitType);
        json.put("count_remains", countRemains);
        return json;
    }

    /**
     * There is no setter, so the id changes only through the JSON constructor.
     */
    public String getId() {
        return id;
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
