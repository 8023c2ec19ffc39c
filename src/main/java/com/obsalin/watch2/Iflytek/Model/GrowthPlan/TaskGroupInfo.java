package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 成长计划: a growth plan (a group of tasks over a date range), or a plan template. Passed in
 * Intent extras ("INTENT_KEY_TASK_GROUP_INFO").
 *
 * Text values are "" rather than null; dates are "yyyy-MM-dd", so comparing them as text orders
 * them by date.
 */
public class TaskGroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Server id; "" for a plan not saved yet.
     */
    private String id = "";
    private String title = "";
    /**
     * URL of the certificate picture.
     */
    private String icon = "";
    private String beginDate = "";
    private String endDate = "";
    private final ArrayList<TaskInfo> taskInfoList = new ArrayList<>();
    /**
     * Beans earned in the plan so far.
     */
    private int totalScore;
    /**
     * Task completions planned and done so far.
     */
    private int totalCount;
    private int completeCount;

    /**
     * A new, empty plan.
     */
    public TaskGroupInfo() {
    }

    /**
     * Keys "id", "title", "icon", "begin_date", "end_date", "tasks" (an array of TaskInfo
     * objects), "total_score", "total_count" and "complete_count"; toJSONObject() writes the same
     * keys but the three counts, which only the server keeps.
     */
    public TaskGroupInfo(JSONObject json) {
        id = orEmpty(json.getString("id"));
        title = orEmpty(json.getString("title"));
        icon = orEmpty(json.getString("icon"));
        beginDate = orEmpty(json.getString("begin_date"));
        endDate = orEmpty(json.getString("end_date"));
        JSONArray tasks = json.getJSONArray("tasks");
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                taskInfoList.add(new TaskInfo(tasks.getJSONObject(i)));
            }
        }
        totalScore = json.getIntValue("total_score");
        totalCount = json.getIntValue("total_count");
        completeCount = json.getIntValue("complete_count");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("icon", icon);
        json.put("begin_date", beginDate);
        json.put("end_date", endDate);
        JSONArray tasks = new JSONArray();
        for (TaskInfo task : taskInfoList) {
            tasks.add(task.toJSONObject());
        }
        json.put("tasks", tasks);
        return json;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getId() {
        return id;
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
     * The live task list, never null.
     */
    public List<TaskInfo> getTaskInfoList() {
        return taskInfoList;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    /**
     * True when the plan has a title, both dates and at least one task, and every task can be
     * saved.
     */
    public boolean isSaveAble() {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(beginDate) || TextUtils.isEmpty(endDate)
                || taskInfoList.isEmpty()) {
            return false;
        }
        for (TaskInfo task : taskInfoList) {
            if (!task.isSaveAble()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns this plan into a new one to be saved again: the id and the counts are cleared, and the
     * plan moves to start today, keeping its length (a plan of 2024-03-01 to 2024-03-10 reused on
     * 2024-05-20 runs 2024-05-20 to 2024-05-29). Each task moves by the same number of days and is
     * kept inside the new range. When the plan's dates are not valid they are cleared, with the
     * tasks' dates, to be chosen again.
     */
    public void reuse() {
        id = "";
        totalScore = 0;
        totalCount = 0;
        completeCount = 0;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date oldBegin = parse(format, beginDate);
        Date oldEnd = parse(format, endDate);
        if (oldBegin == null || oldEnd == null || oldEnd.before(oldBegin)) {
            beginDate = "";
            endDate = "";
            for (TaskInfo task : taskInfoList) {
                task.setBeginDate("");
                task.setEndDate("");
            }
            return;
        }

        Calendar today = Calendar.getInstance();
        Date newBegin = parse(format, format.format(today.getTime()));
        int offset = daysBetween(oldBegin, newBegin);
        beginDate = format.format(newBegin);
        endDate = format.format(addDays(oldEnd, offset));

        for (TaskInfo task : taskInfoList) {
            Date taskBegin = parse(format, task.getBeginDate());
            Date taskEnd = parse(format, task.getEndDate());
            if (taskBegin == null || taskEnd == null) {
                task.setBeginDate(beginDate);
                task.setEndDate(endDate);
                continue;
            }
            String shiftedBegin = format.format(addDays(taskBegin, offset));
            String shiftedEnd = format.format(addDays(taskEnd, offset));
            task.setBeginDate(shiftedBegin.compareTo(beginDate) < 0 ? beginDate : shiftedBegin);
            task.setEndDate(shiftedEnd.compareTo(endDate) > 0 ? endDate : shiftedEnd);
        }
    }

    private static Date parse(SimpleDateFormat format, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from one midnight to another; rounding absorbs a daylight-saving hour.
     */
    private static int daysBetween(Date from, Date to) {
        return (int) Math.round((to.getTime() - from.getTime()) / (double) DAY_MILLIS);
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
