package com.obsalin.watch2.Iflytek.Model.AfterSale;

import com.alibaba.fastjson.JSONObject;

/**
 * 维修单: one repair order (bill) of the user, as the after-sale service lists it.
 */
public class RepairOrderInfo {
    /**
     * 单号
     */
    private String billNo = "";
    /**
     * 提单时间, "yyyy-MM-dd HH:mm:ss".
     */
    private String billCreateTime = "";
    /**
     * 故障描述; may be empty.
     */
    private String faultMemo = "";
    /**
     * 维修费用 as the service words it, e.g. "¥50.00"; may be empty.
     */
    private String cost = "";
    /**
     * 维修状态 code; 2 needs the user's attention (shown as unread).
     */
    private int statusCode;
    /**
     * The status as text for display.
     */
    private String statusName = "";

    /**
     * Keys "bill_no", "bill_create_time", "fault_memo", "cost", "status_code" and "status_name".
     * Missing text keys give "".
     */
    public RepairOrderInfo(JSONObject json) {
        billNo = orEmpty(json.getString("bill_no"));
        billCreateTime = orEmpty(json.getString("bill_create_time"));
        faultMemo = orEmpty(json.getString("fault_memo"));
        cost = orEmpty(json.getString("cost"));
        statusCode = json.getIntValue("status_code");
        statusName = orEmpty(json.getString("status_name"));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillCreateTime() {
        return billCreateTime;
    }

    public String getFaultMemo() {
        return faultMemo;
    }

    public String getCost() {
        return cost;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusName() {
        return statusName;
    }
}
