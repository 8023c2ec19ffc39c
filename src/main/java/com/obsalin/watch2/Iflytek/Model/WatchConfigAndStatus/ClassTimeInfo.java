package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * 上课时间: one class time (a task of type 1 in gettask/savetask), during which the watch is
 * disabled or muted.
 */
public class ClassTimeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Formats begin and end times for display: CLASSTIME_SDF.format(new Date(seconds * 1000)).
     * Local time zone, so the new-class default 86400 shows as 08:00 at UTC+8.
     */
    public static final SimpleDateFormat CLASSTIME_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * The task id; "-1" marks a class time not saved yet.
     */
    private String id;
    private String title;
    /**
     * 1 on, 0 off.
     */
    private int status;
    /**
     * Repeat days joined by commas in ascending order, 1 Monday to 7 Sunday, e.g. "1,2,3,4,5".
     */
    private String week = "";
    /**
     * Begin and end in seconds since the epoch; only their time of day counts.
     */
    private long beginTime;
    private long endTime;
    /**
     * 0 watch disabled, 1 watch muted.
     */
    private int forbidMode;

    public ClassTimeInfo() {
    }

    public ClassTimeInfo(ClassTimeInfo other) {
        id = other.id;
        title = other.title;
        status = other.status;
        week = other.week;
        beginTime = other.beginTime;
        endTime = other.endTime;
        forbidMode = other.forbidMode;
    }

    /**
     * Keys as savetask sends them: "taskid", "content", "status", "week", "forbid_mode", and
     * "taskdatetime" as "begin,end" in seconds (a two-number array is read too).
     */
    public ClassTimeInfo(JSONObject json) {
        id = json.getString("taskid");
        title = json.getString("content");
        status = json.getIntValue("status");
        week = json.getString("week");
        if (week == null) {
            week = "";
        }
        forbidMode = json.getIntValue("forbid_mode");

        Object taskDateTime = json.get("taskdatetime");
        if (taskDateTime instanceof JSONArray) {
            JSONArray times = (JSONArray) taskDateTime;
            if (times.size() >= 2) {
                beginTime = times.getLongValue(0);
                endTime = times.getLongValue(1);
            }
        } else if (taskDateTime != null) {
            String[] times = taskDateTime.toString().split(",");
            if (times.length >= 2) {
                beginTime = Long.parseLong(times[0].trim());
                endTime = Long.parseLong(times[1].trim());
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week == null ? "" : week;
    }

    /**
     * The repeat days as numbers, e.g. "1,3,5" gives [1, 3, 5]. Always a new ArrayList (callers
     * pass it on as an Intent extra), empty when no day is set. Parts that are not numbers are
     * skipped; a week written without commas, like "135", is read one digit per day.
     */
    public List<Integer> getWeekIntList() {
        ArrayList<Integer> result = new ArrayList<>();
        if (TextUtils.isEmpty(week)) {
            return result;
        }

        String[] parts = week.contains(",") ? week.split(",") : week.trim().split("");
        for (String part : parts) {
            String day = part.trim();
            if (day.isEmpty()) {
                continue;
            }
            try {
                result.add(Integer.parseInt(day));
            } catch (NumberFormatException e) {
                // Not a day number: left out.
            }
        }
        return result;
    }

    /**
     * Sets the week from day numbers, sorted and without repeats: [5, 1, 3, 1] gives "1,3,5". Null
     * or an empty list clears it.
     */
    public void setWeekByIntList(List<Integer> days) {
        if (days == null) {
            week = "";
            return;
        }

        TreeSet<Integer> sortedDays = new TreeSet<>();
        for (Integer day : days) {
            if (day != null) {
                sortedDays.add(day);
            }
        }
        week = TextUtils.join(",", sortedDays);
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getForbidMode() {
        return forbidMode;
    }

    public void setForbidMode(int forbidMode) {
        this.forbidMode = forbidMode;
    }
}
