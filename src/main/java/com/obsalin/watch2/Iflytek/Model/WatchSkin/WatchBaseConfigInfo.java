package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 手表基础配置: the product config's "base_config" block, the product facts the after-sale
 * screens show: brand, colours, customer service phone and charging mode.
 */
public class WatchBaseConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 充电方式 0: magnetic charging.
     */
    public static final int CHARGING_MODE_MAGNETIC = 0;
    /**
     * 充电方式 1: contact charging.
     */
    public static final int CHARGING_MODE_CONTACT = 1;

    private String brand;
    private List<String> colorList = new ArrayList<>();
    private String customerServicePhone;
    private int chargingMode = CHARGING_MODE_MAGNETIC;

    /**
     * Missing strings stay null, a missing "color_list" gives an empty list and a missing
     * "charging_mode" reads as 0 (magnetic).
     */
    public WatchBaseConfigInfo(JSONObject json) {
        brand = json.getString("brand");
        JSONArray colors = json.getJSONArray("color_list");
        if (colors != null) {
            for (int i = 0; i < colors.size(); i++) {
                String color = colors.getString(i);
                if (color != null) {
                    colorList.add(color);
                }
            }
        }
        customerServicePhone = json.getString("customer_service_phone");
        chargingMode = json.getIntValue("charging_mode");
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Never null.
     */
    public List<String> getColorList() {
        return colorList;
    }

    public String getCustomerServicePhone() {
        return customerServicePhone;
    }

    public int getChargingMode() {
        return chargingMode;
    }
}
