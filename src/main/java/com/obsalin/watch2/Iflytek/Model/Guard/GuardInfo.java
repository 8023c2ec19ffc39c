package com.obsalin.watch2.Iflytek.Model.Guard;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;

/**
 * 上学守护设置: the school-guard settings of one watch and where the guard stands now. Sites, time
 * and Wi-Fi are null until set.
 */
public class GuardInfo {
    private boolean guardEnable;
    private GuardModel.GuardState currentGuardState;
    private GuardSiteInfo schoolSiteInfo;
    private GuardSiteInfo homeSiteInfo;
    private GuardTimeInfo timeInfo;
    /**
     * 家庭Wi-Fi: seeing it tells the watch it is at home.
     */
    private WifiInfo wifiInfo;

    /**
     * Keys as the guard settings are set: "enable", "school_sites", "home_sites" (GuardSiteInfo
     * objects), "time" (a GuardTimeInfo object) and "homewifi" (a WifiInfo object). The state
     * starts as GuardState_Ready when enabled and GuardState_Close otherwise; the model sets the
     * finer state.
     */
    public GuardInfo(JSONObject json) {
        guardEnable = json.getBooleanValue("enable");
        currentGuardState = guardEnable ? GuardModel.GuardState.GuardState_Ready : GuardModel.GuardState.GuardState_Close;
        JSONObject school = json.getJSONObject("school_sites");
        schoolSiteInfo = school == null ? null : new GuardSiteInfo(school);
        JSONObject home = json.getJSONObject("home_sites");
        homeSiteInfo = home == null ? null : new GuardSiteInfo(home);
        JSONObject time = json.getJSONObject("time");
        timeInfo = time == null ? null : new GuardTimeInfo(time);
        JSONObject wifi = json.getJSONObject("homewifi");
        wifiInfo = wifi == null ? null : new WifiInfo(wifi);
    }

    public boolean isGuardEnable() {
        return guardEnable;
    }

    public GuardModel.GuardState getCurrentGuardState() {
        return currentGuardState;
    }

    public void setCurrentGuardState(GuardModel.GuardState currentGuardState) {
        this.currentGuardState = currentGuardState;
    }

    public GuardSiteInfo getSchoolSiteInfo() {
        return schoolSiteInfo;
    }

    public GuardSiteInfo getHomeSiteInfo() {
        return homeSiteInfo;
    }

    public GuardTimeInfo getTimeInfo() {
        return timeInfo;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }
}
