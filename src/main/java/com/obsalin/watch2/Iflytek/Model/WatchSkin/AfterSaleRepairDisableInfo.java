package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 售后维修禁用时段: the product config's "aftersale_repair_disable_period" block. While enabled and
 * the server time lies strictly between beginTime and endTime, repair applications are refused
 * with the tip title and content.
 */
public class AfterSaleRepairDisableInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    /**
     * Epoch milliseconds, the same unit as the server time it is compared with.
     */
    private long beginTime;
    private long endTime;
    private String tipTitle;
    private String tipContent;

    /**
     * enable is true only when the field equals 1. Missing times read as 0, so an enabled block
     * without times never matches a real server time.
     */
    public AfterSaleRepairDisableInfo(JSONObject json) {
        enable = json.getIntValue("enable") == 1;
        beginTime = json.getLongValue("begin_time");
        endTime = json.getLongValue("end_time");
        tipTitle = json.getString("tip_title");
        tipContent = json.getString("tip_content");
    }

    public boolean isEnable() {
        return enable;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public String getTipContent() {
        return tipContent;
    }
}
