package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import com.alibaba.fastjson.JSONObject;

/**
 * 今日任务: one task of a plan as scheduled for the day.
 */
public class TaskScheduleInfo {
    private String id;
    private String title;
    private String icon;
    /**
     * "HH:mm".
     */
    private String beginTime;
    /**
     * Beans given when the task is confirmed.
     */
    private int rewardNumber;
    /**
     * 0 not done yet, 1 done and waiting for the parent's confirmation, 2 confirmed with the
     * reward not yet received, 3 complete.
     */
    private int status;

    /**
     * Keys "id", "title", "icon", "begin_time", "reward_number" and "status".
     */
    public TaskScheduleInfo(JSONObject json) {
        id = json.getString("id");
        title = json.getString("title");
        icon = json.getString("icon");
        beginTime = json.getString("begin_time");
        rewardNumber = json.getIntValue("reward_number");
        status = json.getIntValue("status");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public int getRewardNumber() {
        return rewardNumber;
    }

    public int getStatus() {
        return status;
    }
}
