package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.util.Date;

/**
 * 豆子明细: one entry of the bean record, beans earned (RewardRecordObtainInfo) or spent
 * (RewardRecordUsedInfo).
 *
 * Records sort newest first. Two records are equal when they are of the same kind and have the
 * same id and create time, so a record fetched again matches the one already listed.
 */
public class RewardRecordInfo implements Comparable<RewardRecordInfo> {
    private String id;
    /**
     * The task that earned the beans, or the reward they were spent on.
     */
    private String title;
    private String icon;
    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String createTime = "";

    /**
     * Keys "id", "title", "icon" and "create_time".
     */
    public RewardRecordInfo(JSONObject json) {
        id = json.getString("id");
        title = json.getString("title");
        icon = json.getString("icon");
        String time = json.getString("create_time");
        createTime = time == null ? "" : time;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getCreateTime() {
        return createTime;
    }

    private long getTimeMillis() {
        Date date = DateUtil.parseDate(createTime);
        return date == null ? 0 : date.getTime();
    }

    /**
     * The day of the record relative to today ("Today", "Yesterday", a weekday or a date); records
     * of one day give the same text. The date part of the stored text when it is not a date.
     */
    public String getDate(Context context) {
        Date date = DateUtil.parseDate(createTime);
        if (date == null) {
            return createTime.length() > 10 ? createTime.substring(0, 10) : createTime;
        }
        return DateUtil.formatRelativeDate(context, date.getTime());
    }

    /**
     * "HH:mm"; "" when the create time is not a date.
     */
    public String getHourAndMinute() {
        Date date = DateUtil.parseDate(createTime);
        return date == null ? "" : DateUtil.formatHourMinute(date.getTime());
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(RewardRecordInfo other) {
        long mine = getTimeMillis();
        long theirs = other.getTimeMillis();
        return mine > theirs ? -1 : (mine < theirs ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RewardRecordInfo other = (RewardRecordInfo) o;
        return TextUtils.equals(id, other.id) && TextUtils.equals(createTime, other.createTime);
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + createTime.hashCode();
    }
}
