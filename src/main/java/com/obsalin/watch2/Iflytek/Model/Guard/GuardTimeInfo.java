package com.obsalin.watch2.Iflytek.Model.Guard;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 守护时间: when the school guard watches the way to school and the way home, and on which days.
 *
 * Each time is a moment in milliseconds of which only the time of day counts (the screens show
 * and compare it with DateUtil.formatHourMinute and secondsOfDay). The server keeps them as
 * "HH:mm".
 */
public class GuardTimeInfo {
    private long gotoSchoolPeriodBeginTime;
    private long gotoSchoolPeriodEndTime;
    private long afterSchoolPeriodBeginTime;
    private long afterSchoolPeriodEndTime;
    /**
     * Guard days joined by commas, 1 Monday ... 7 Sunday, e.g. "1,2,3,4,5".
     */
    private String week = "";

    /**
     * No times and no days set.
     */
    public GuardTimeInfo() {
    }

    public GuardTimeInfo(GuardTimeInfo other) {
        gotoSchoolPeriodBeginTime = other.gotoSchoolPeriodBeginTime;
        gotoSchoolPeriodEndTime = other.gotoSchoolPeriodEndTime;
        afterSchoolPeriodBeginTime = other.afterSchoolPeriodBeginTime;
        afterSchoolPeriodEndTime = other.afterSchoolPeriodEndTime;
        week = other.week;
    }

    /**
     * Keys "goto_school_period_begin_time", "goto_school_period_end_time",
     * "after_school_period_begin_time", "after_school_period_end_time" (each "HH:mm") and "week",
     * the same as toJSONObject(). A time that is missing or not "HH:mm" reads as 00:00.
     */
    public GuardTimeInfo(JSONObject json) {
        gotoSchoolPeriodBeginTime = parseTime(json.getString("goto_school_period_begin_time"));
        gotoSchoolPeriodEndTime = parseTime(json.getString("goto_school_period_end_time"));
        afterSchoolPeriodBeginTime = parseTime(json.getString("after_school_period_begin_time"));
        afterSchoolPeriodEndTime = parseTime(json.getString("after_school_period_end_time"));
        setWeek(json.getString("week"));
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("goto_school_period_begin_time", formatTime(gotoSchoolPeriodBeginTime));
        json.put("goto_school_period_end_time", formatTime(gotoSchoolPeriodEndTime));
        json.put("after_school_period_begin_time", formatTime(afterSchoolPeriodBeginTime));
        json.put("after_school_period_end_time", formatTime(afterSchoolPeriodEndTime));
        json.put("week", week);
        return json;
    }

    /**
     * "HH:mm" to that time on 2 January 1970, local time.
     */
    private static long parseTime(String text) {
        int hour = 0;
        int minute = 0;
        if (text != null) {
            String[] parts = text.trim().split(":");
            if (parts.length >= 2) {
                try {
                    hour = Integer.parseInt(parts[0].trim());
                    minute = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    hour = 0;
                    minute = 0;
                }
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 2, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private static String formatTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public long getGotoSchoolPeriodBeginTime() {
        return gotoSchoolPeriodBeginTime;
    }

    public void setGotoSchoolPeriodBeginTime(long gotoSchoolPeriodBeginTime) {
        this.gotoSchoolPeriodBeginTime = gotoSchoolPeriodBeginTime;
    }

    public long getGotoSchoolPeriodEndTime() {
        return gotoSchoolPeriodEndTime;
    }

    public void setGotoSchoolPeriodEndTime(long gotoSchoolPeriodEndTime) {
        this.gotoSchoolPeriodEndTime = gotoSchoolPeriodEndTime;
    }

    public long getAfterSchoolPeriodBeginTime() {
        return afterSchoolPeriodBeginTime;
    }

    public void setAfterSchoolPeriodBeginTime(long afterSchoolPeriodBeginTime) {
        this.afterSchoolPeriodBeginTime = afterSchoolPeriodBeginTime;
    }

    public long getAfterSchoolPeriodEndTime() {
        return afterSchoolPeriodEndTime;
    }

    public void setAfterSchoolPeriodEndTime(long afterSchoolPeriodEndTime) {
        this.afterSchoolPeriodEndTime = afterSchoolPeriodEndTime;
    }

    public void setWeek(String week) {
        this.week = week == null ? "" : week;
    }

    /**
     * The guard days as numbers in the stored order, e.g. "1,3,5" gives [1, 3, 5]; parts that are
     * not numbers are skipped. Always a new ArrayList (the time screen passes it on as an Intent
     * extra).
     */
    public List<Integer> getWeekIntList() {
        ArrayList<Integer> days = new ArrayList<>();
        for (String day : week.split(",")) {
            try {
                days.add(Integer.parseInt(day.trim()));
            } catch (NumberFormatException e) {
                // empty or not a day number
            }
        }
        return days;
    }
}
