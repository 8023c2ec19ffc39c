package com.obsalin.watch2.Iflytek.Model.Schedule;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 日程: one reminder on the watch (a task of type 0 in gettask/savetask). Passed in Intent
 * extras as a Parcelable ("INTENT_KEY_SCHEDULE_INFO").
 *
 * The server's names and the screens' names cover the same fields: taskid = id, repeat =
 * repeat type, taskdatetime = time, status = enabled.
 */
public class ScheduleInfo implements Parcelable {
    /**
     * The task id; "-1" marks a schedule not saved yet.
     */
    private String taskId = "-1";
    /**
     * 0 once, on the day of time; 1 every week, on the days of week.
     */
    private int repeatType;
    /**
     * When it rings, in seconds since the epoch; weekly schedules use only its time of day.
     */
    private long time;
    /**
     * Repeat days joined by commas in ascending order, 1 Monday ... 7 Sunday, e.g. "1,3,5".
     */
    private String week = "";
    private String content = "";
    /**
     * 1 on, 0 off.
     */
    private int status = 1;

    /**
     * A new schedule: id "-1", once, now, on.
     */
    public ScheduleInfo() {
        time = System.currentTimeMillis() / 1000;
    }

    public ScheduleInfo(ScheduleInfo other) {
        taskId = other.taskId;
        repeatType = other.repeatType;
        time = other.time;
        week = other.week;
        content = other.content;
        status = other.status;
    }

    /**
     * Keys as savetask sends them: "taskid", "repeat", "taskdatetime" (seconds; of a "begin,end"
     * pair or a two-number array the begin is read), "week", "content" and "status".
     */
    public ScheduleInfo(JSONObject json) {
        setTaskId(json.getString("taskid"));
        repeatType = json.getIntValue("repeat");
        Object taskDateTime = json.get("taskdatetime");
        if (taskDateTime instanceof JSONArray) {
            JSONArray times = (JSONArray) taskDateTime;
            time = times.isEmpty() ? 0 : times.getLongValue(0);
        } else if (taskDateTime != null) {
            String first = taskDateTime.toString().split(",")[0].trim();
            try {
                time = Long.parseLong(first);
            } catch (NumberFormatException e) {
                time = 0;
            }
        }
        week = orEmpty(json.getString("week"));
        content = orEmpty(json.getString("content"));
        status = json.containsKey("status") ? json.getIntValue("status") : 1;
    }

    private ScheduleInfo(Parcel in) {
        taskId = in.readString();
        repeatType = in.readInt();
        time = in.readLong();
        week = in.readString();
        content = in.readString();
        status = in.readInt();
    }

    public static final Creator<ScheduleInfo> CREATOR = new Creator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeInt(repeatType);
        dest.writeLong(time);
        dest.writeString(week);
        dest.writeString(content);
        dest.writeInt(status);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId == null ? "-1" : taskId;
    }

    /**
     * The task id, as getTaskId().
     */
    public String getId() {
        return taskId;
    }

    /**
     * The repeat type as savetask's "repeat".
     */
    public Integer getRepeat() {
        return repeatType;
    }

    public Integer getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    /**
     * The time in seconds as savetask's "taskdatetime".
     */
    public Long getTaskDateTime() {
        return time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getWeek() {
        return week;
    }

    /**
     * The repeat days as numbers, e.g. "1,3,5" gives [1, 3, 5]; parts that are not numbers are
     * skipped. Always a new ArrayList (the screen passes it on as an Intent extra).
     */
    public ArrayList<Integer> getWeekList() {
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

    /**
     * Sets the days sorted and without repeats: [5, 1, 3, 1] gives "1,3,5". Null clears them.
     */
    public void setWeekList(ArrayList<Integer> weekList) {
        TreeSet<Integer> days = new TreeSet<>();
        if (weekList != null) {
            for (Integer day : weekList) {
                if (day != null) {
                    days.add(day);
                }
            }
        }
        week = TextUtils.join(",", days);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = orEmpty(content);
    }

    /**
     * The on/off status as savetask's "status".
     */
    public Integer getStatus() {
        return status;
    }

    public int getEnabled() {
        return status;
    }

    public void setEnabled(int enabled) {
        this.status = enabled;
    }
}
