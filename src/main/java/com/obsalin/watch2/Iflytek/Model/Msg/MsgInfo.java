package com.obsalin.watch2.Iflytek.Model.Msg;

import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 消息通知: one notification about a watch, as tb_msg_notification keeps it (msg_id, watch_id,
 * type, msg, time, data, is_read). Passed in Intent extras ("INTENT_KEY_MSG_INFO").
 *
 * The category a message is listed under follows from its type by tens: types 0-9 are category
 * 0, 10-19 category 10, 20-29 category 20, 30-39 category 30 and 50-59 category 50. Other types
 * have no category (-1). getTypeListByCategory gives the types of a category for the database
 * queries, so both directions always agree.
 */
public class MsgInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Format of getTime(). Shared and not thread-safe: use it on the main thread only.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * 健康/机器人消息
     */
    public static final int CATEGORY_HEALTH = 0;
    /**
     * 电量/报警消息
     */
    public static final int CATEGORY_BATTERY = 10;
    /**
     * SOS/按键/任务消息
     */
    public static final int CATEGORY_SOS_TASK = 20;
    /**
     * 亲情消息
     */
    public static final int CATEGORY_FAMILY = 30;
    /**
     * 系统通知 (fences, guard, events)
     */
    public static final int CATEGORY_SYSTEM = 50;
    public static final int CATEGORY_NONE = -1;

    private static final int[] CATEGORIES = {
            CATEGORY_HEALTH, CATEGORY_BATTERY, CATEGORY_SOS_TASK, CATEGORY_FAMILY, CATEGORY_SYSTEM};

    /**
     * 健康提醒; data is the text shown
     */
    public static final int TYPE_HEALTH = 1;
    /**
     * Event message; data holds "eventdata", itself JSON text with "eventtype"
     */
    public static final int TYPE_EVENT = 23;
    public static final int TYPE_FENCE_IN = 53;
    public static final int TYPE_FENCE_OUT = 55;

    /**
     * Server id, a decimal number as text; larger is newer.
     */
    private String id;
    private String watchId;
    private int type;
    /**
     * The message text (column "msg").
     */
    private String title;
    /**
     * In TIME_SDF format.
     */
    private String time;
    /**
     * JSON text from the server; for location types it holds "location" and, for fences,
     * "fence".
     */
    private String data;
    /**
     * Extra JSON text (short messages: the sender's "phone"); not stored in the database.
     */
    private String data2;
    /**
     * 0 unread, 1 read.
     */
    private int state;
    private MsgLocationInfo msgLocationInfo;
    private ElectronicFenceInfo electronicFenceInfo;

    public MsgInfo() {
    }

    /**
     * The category this message's type belongs to, or CATEGORY_NONE.
     */
    public int getCategory() {
        return getCategoryByType(type);
    }

    public static int getCategoryByType(int type) {
        if (type < 0) {
            return CATEGORY_NONE;
        }
        int category = type / 10 * 10;
        for (int known : CATEGORIES) {
            if (known == category) {
                return category;
            }
        }
        return CATEGORY_NONE;
    }

    /**
     * The message types listed under a category: category to category + 9. A value that is not a
     * category gives an empty list.
     */
    public static List<Integer> getTypeListByCategory(int category) {
        ArrayList<Integer> types = new ArrayList<>();
        for (int known : CATEGORIES) {
            if (known == category) {
                for (int type = category; type < category + 10; type++) {
                    types.add(type);
                }
                break;
            }
        }
        return types;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public MsgLocationInfo getMsgLocationInfo() {
        return msgLocationInfo;
    }

    public void setMsgLocationInfo(MsgLocationInfo msgLocationInfo) {
        this.msgLocationInfo = msgLocationInfo;
    }

    public ElectronicFenceInfo getElectronicFenceInfo() {
        return electronicFenceInfo;
    }

    public void setElectronicFenceInfo(ElectronicFenceInfo electronicFenceInfo) {
        this.electronicFenceInfo = electronicFenceInfo;
    }
}
