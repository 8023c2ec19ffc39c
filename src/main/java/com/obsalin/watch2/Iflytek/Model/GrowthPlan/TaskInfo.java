package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 计划任务: one task of a growth plan. Passed in Intent extras ("INTENT_KEY_TASK_INFO") and inside
 * a TaskGroupInfo.
 *
 * Text values are "" rather than null.
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 任务时段: when in the day the task is done. The begin time is required, the end time may be
     * "".
     */
    public static class TaskPeriod implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * "HH:mm".
         */
        private String beginTime = "";
        private String endTime = "";

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }

    private String title = "";
    private String icon = "";
    /**
     * Task range, "yyyy-MM-dd"; inside the plan's range.
     */
    private String beginDate = "";
    private String endDate = "";
    /**
     * Repeat days joined by commas, 1 Monday ... 7 Sunday, e.g. "1,3,5".
     */
    private String repeatWeek = "";
    /**
     * Beans per completion; the reward picker starts at 1.
     */
    private int rewardPerProgress = 1;
    /**
     * Only the first period is edited; the list is empty until a begin time is set.
     */
    private final ArrayList<TaskPeriod> taskPeriods = new ArrayList<>();

    /**
     * A new task: nothing set, reward 1.
     */
    public TaskInfo() {
    }

    /**
     * Keys "title", "icon", "begin_date", "end_date", "repeat_week", "reward_per_progress" and
     * "periods", an array of objects with "begin_time" and "end_time"; the same keys as
     * toJSONObject().
     */
    public TaskInfo(JSONObject json) {
        setTitle(json.getString("title"));
        setIcon(json.getString("icon"));
        setBeginDate(json.getString("begin_date"));
        setEndDate(json.getString("end_date"));
        setRepeatWeek(json.getString("repeat_week"));
        if (json.containsKey("reward_per_progress")) {
            rewardPerProgress = json.getIntValue("reward_per_progress");
        }
        JSONArray periods = json.getJSONArray("periods");
        if (periods != null) {
            for (int i = 0; i < periods.size(); i++) {
                JSONObject item = periods.getJSONObject(i);
                TaskPeriod period = new TaskPeriod();
                period.beginTime = orEmpty(item.getString("begin_time"));
                period.endTime = orEmpty(item.getString("end_time"));
                taskPeriods.add(period);
            }
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("icon", icon);
        json.put("begin_date", beginDate);
        json.put("end_date", endDate);
        json.put("repeat_week", repeatWeek);
        json.put("reward_per_progress", rewardPerProgress);
        JSONArray periods = new JSONArray();
        for (TaskPeriod period : taskPeriods) {
            JSONObject item = new JSONObject();
            item.put("begin_time", period.beginTime);
            item.put("end_time", period.endTime);
            periods.add(item);
        }
        json.put("periods", periods);
        return json;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = orEmpty(title);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = orEmpty(icon);
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = orEmpty(beginDate);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = orEmpty(endDate);
    }

    /**
     * The begin time of the first period; "" when none is set.
     */
    public String getBeginTime() {
        return taskPeriods.isEmpty() ? "" : taskPeriods.get(0).beginTime;
    }

    public void setBeginTime(String beginTime) {
        firstPeriod().beginTime = orEmpty(beginTime);
    }

    /**
     * The end time of the first period; "" when it has none.
     */
    public String getEndTime() {
        return taskPeriods.isEmpty() ? "" : taskPeriods.get(0).endTime;
    }

    public void setEndTime(String endTime) {
        firstPeriod().endTime = orEmpty(endTime);
    }

    private TaskPeriod firstPeriod() {
        if (taskPeriods.isEmpty()) {
            taskPeriods.add(new TaskPeriod());
        }
        return taskPeriods.get(0);
    }

    /**
     * The live list of periods.
     */
    public List<TaskPeriod> getTaskPeriods() {
        return taskPeriods;
    }

    public void setRepeatWeek(String repeatWeek) {
        this.repeatWeek = orEmpty(repeatWeek);
    }

    /**
     * The repeat days as numbers in the stored order, e.g. "1,3,5" gives [1, 3, 5]; parts that are
     * not numbers are skipped. Always a new list.
     */
    public ArrayList<Integer> getWeekIntList() {
        ArrayList<Integer> days = new ArrayList<>();
        for (String day : repeatWeek.split(",")) {
            try {
                days.add(Integer.parseInt(day.trim()));
            } catch (NumberFormatException e) {
                // empty or not a day number
            }
        }
        return days;
    }

    /**
     * The repeat days for display, e.g. "Every day", "Weekdays" or a list of days.
     */
    public String getRepeatWeekString(Context context) {
        return DateUtil.formatRepeatDays(context, getWeekIntList());
    }

    public int getRewardPerProgress() {
        return rewardPerProgress;
    }

    public void setRewardPerProgress(int rewardPerProgress) {
        this.rewardPerProgress = rewardPerProgress;
    }

    /**
     * True when title, begin time, both dates and at least one repeat day are set and the reward
     * is above 0.
     */
    public boolean isSaveAble() {
        return !TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(getBeginTime())
                && !TextUtils.isEmpty(beginDate)
                && !TextUtils.isEmpty(endDate)
                && !getWeekIntList().isEmpty()
                && rewardPerProgress > 0;
    }
}
