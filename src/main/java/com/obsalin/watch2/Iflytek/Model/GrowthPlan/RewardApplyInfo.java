package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.util.Date;

/**
 * 奖励兑换申请: the child's request to exchange beans for a reward, waiting for or after the
 * parent's review.
 */
public class RewardApplyInfo {
    private String id;
    /**
     * The reward asked for.
     */
    private String title;
    /**
     * 消耗豆数
     */
    private int integralConsume;
    /**
     * 0 waiting for review; 1 to 3 handled (passed, refused, withdrawn).
     */
    private int status;
    /**
     * 申请时间, "yyyy-MM-dd HH:mm:ss".
     */
    private String createTime = "";

    /**
     * Keys "id", "title", "integral_consume", "status" and "create_time".
     */
    public RewardApplyInfo(JSONObject json) {
        id = json.getString("id");
        title = json.getString("title");
        integralConsume = json.getIntValue("integral_consume");
        status = json.getIntValue("status");
        String time = json.getString("create_time");
        createTime = time == null ? "" : time;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIntegralConsume() {
        return integralConsume;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The apply time relative to today, e.g. "10:05", "Yesterday 10:05" or a date with the time;
     * the stored text as it is when it is not a date.
     */
    public String getFormattedTime(Context context) {
        Date date = DateUtil.parseDate(createTime);
        if (date == null) {
            return createTime;
        }
        return DateUtil.formatRelativeDateTime(context, date.getTime());
    }
}
