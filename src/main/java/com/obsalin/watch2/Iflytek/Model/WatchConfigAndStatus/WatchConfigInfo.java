package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchMenuFunctionItemInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手表配置: the current watch's settings, rebuilt by WatchConfigModel.getWatchConfig from the
 * cached config values. Fields whose key was never cached keep the defaults below.
 */
public class WatchConfigInfo {

    /**
     * Positions in the "switches" value, equal to the type numbers setswitch sends.
     */
    private static final int SWITCH_STRANGE_CALL = 0;
    private static final int SWITCH_NO_DISTURB = 1;
    private static final int SWITCH_RESERVE_POWER = 2;
    private static final int SWITCH_CALL_POSITION = 3;
    private static final int SWITCH_DISALLOW_SHUTDOWN = 4;
    private static final int SWITCH_AUTO_ANSWER = 5;
    private static final int SWITCH_POWER_SAVE = 6;
    private static final int SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE = 7;
    private static final int SWITCH_ACCURATE_WALK_NUM = 8;
    private static final int SWITCH_VOLTE = 9;
    private static final int SWITCH_DATA_LIMIT = 10;
    private static final int SWITCH_COUNT = 11;

    private int alertMode;
    private int picSyncMode;
    private int volume;
    /**
     * One value per switch position. Positions past the known ones, when the watch sends more,
     * are kept so that getSwitches gives them back unchanged.
     */
    private int[] switchValues = new int[SWITCH_COUNT];
    /**
     * Whether the "switches" value read was comma-separated; getSwitches answers in the same form.
     */
    private boolean commaSeparatedSwitches;
    private TimingSwitchInfo timingSwitchInfo;
    private WatchWifiInfo watchWifiInfo;
    private int dataLimitNumber;
    private int smsReportLocation;
    private int locationMode;
    private int msgWhitelistMode;
    private List<WatchMenuFunctionItemInfo> watchMenuInfoList;
    private ClassTimeOptionInfo classTimeOptionInfo;
    private Map<String, Integer> msgNotifyMap;
    private int firmwareUpdateMode;
    /**
     * 轨迹上传截止时间: 0 off, -1 on without end, otherwise the end time.
     */
    private long uploadFootprintUntil;
    private JSONObject alphaEggAssistant;

    public WatchConfigInfo() {
    }

    /**
     * Reads the packed switch values. The value holds one decimal digit per switch in type order,
     * e.g. "01000010000" is no-disturb and power-save on and the rest off; a comma-separated list
     * such as "0,1,0,0,0,0,1,0,0,0,0" is read as well. Missing positions and parts that are not
     * numbers read as 0; null clears every switch.
     */
    public void setSwitches(String switches) {
        String text = switches == null ? "" : switches.trim();
        commaSeparatedSwitches = text.contains(",");

        int[] values;
        if (commaSeparatedSwitches) {
            String[] parts = text.split(",", -1);
            values = new int[Math.max(SWITCH_COUNT, parts.length)];
            for (int i = 0; i < parts.length; i++) {
                try {
                    values[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    values[i] = 0;
                }
            }
        } else {
            values = new int[Math.max(SWITCH_COUNT, text.length())];
            for (int i = 0; i < text.length(); i++) {
                values[i] = Math.max(0, Character.digit(text.charAt(i), 10));
            }
        }
        switchValues = values;
    }

    /**
     * Packs the switch values back in the form setSwitches read: digits by default, the
     * comma-separated list when that was read or when a value does not fit in one digit.
     */
    public String getSwitches() {
        boolean commaSeparated = commaSeparatedSwitches;
        for (int value : switchValues) {
            if (value < 0 || value > 9) {
                commaSeparated = true;
                break;
            }
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < switchValues.length; i++) {
            if (commaSeparated && i > 0) {
                builder.append(',');
            }
            builder.append(switchValues[i]);
        }
        return builder.toString();
    }

    private int getSwitchValue(int position) {
        return switchValues[position];
    }

    private void setSwitchValue(int position, int value) {
        switchValues[position] = value;
    }

    public int getStrangeCall() {
        return getSwitchValue(SWITCH_STRANGE_CALL);
    }

    public void setStrangeCall(int strangeCall) {
        setSwitchValue(SWITCH_STRANGE_CALL, strangeCall);
    }

    public int getNoDisturb() {
        return getSwitchValue(SWITCH_NO_DISTURB);
    }

    public void setNoDisturb(int noDisturb) {
        setSwitchValue(SWITCH_NO_DISTURB, noDisturb);
    }

    public int getReservePower() {
        return getSwitchValue(SWITCH_RESERVE_POWER);
    }

    public void setReservePower(int reservePower) {
        setSwitchValue(SWITCH_RESERVE_POWER, reservePower);
    }

    public int getCallPosition() {
        return getSwitchValue(SWITCH_CALL_POSITION);
    }

    public void setCallPosition(int callPosition) {
        setSwitchValue(SWITCH_CALL_POSITION, callPosition);
    }

    public int getDisAllowShutdown() {
        return getSwitchValue(SWITCH_DISALLOW_SHUTDOWN);
    }

    public void setDisAllowShutdown(int disAllowShutdown) {
        setSwitchValue(SWITCH_DISALLOW_SHUTDOWN, disAllowShutdown);
    }

    public int getAutoAnswer() {
        return getSwitchValue(SWITCH_AUTO_ANSWER);
    }

    public void setAutoAnswer(int autoAnswer) {
        setSwitchValue(SWITCH_AUTO_ANSWER, autoAnswer);
    }

    public int getPowerSaveMode() {
        return getSwitchValue(SWITCH_POWER_SAVE);
    }

    public void setPowerSaveMode(int powerSaveMode) {
        setSwitchValue(SWITCH_POWER_SAVE, powerSaveMode);
    }

    public int getAutoDeleteTimeoutSchedule() {
        return getSwitchValue(SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE);
    }

    public void setAutoDeleteTimeoutSchedule(int autoDeleteTimeoutSchedule) {
        setSwitchValue(SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE, autoDeleteTimeoutSchedule);
    }

    public int getAccurateWalkNumMode() {
        return getSwitchValue(SWITCH_ACCURATE_WALK_NUM);
    }

    public void setAccurateWalkNumMode(int accurateWalkNumMode) {
        setSwitchValue(SWITCH_ACCURATE_WALK_NUM, accurateWalkNumMode);
    }

    public int getVoLTEMode() {
        return getSwitchValue(SWITCH_VOLTE);
    }

    public void setVoLTEMode(int voLTEMode) {
        setSwitchValue(SWITCH_VOLTE, voLTEMode);
    }

    public int getDataLimitMode() {
        return getSwitchValue(SWITCH_DATA_LIMIT);
    }

    public void setDataLimitMode(int dataLimitMode) {
        setSwitchValue(SWITCH_DATA_LIMIT, dataLimitMode);
    }

    public int getAlertMode() {
        return alertMode;
    }

    public void setAlertMode(int alertMode) {
        this.alertMode = alertMode;
    }

    public int getPicSyncMode() {
        return picSyncMode;
    }

    public void setPicSyncMode(int picSyncMode) {
        this.picSyncMode = picSyncMode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public TimingSwitchInfo getTimingSwitchInfo() {
        return timingSwitchInfo;
    }

    public void setTimingSwitchInfo(TimingSwitchInfo timingSwitchInfo) {
        this.timingSwitchInfo = timingSwitchInfo;
    }

    public WatchWifiInfo getWatchWifiInfo() {
        return watchWifiInfo;
    }

    public void setWatchWifiInfo(WatchWifiInfo watchWifiInfo) {
        this.watchWifiInfo = watchWifiInfo;
    }

    /**
     * Monthly mobile data limit ("mobile_data_traffic_limit"), used when the data-limit switch is
     * on.
     */
    public int getDataLimitNumber() {
        return dataLimitNumber;
    }

    public void setDataLimitNumber(int dataLimitNumber) {
        this.dataLimitNumber = dataLimitNumber;
    }

    public int getSmsReportLocation() {
        return smsReportLocation;
    }

    public void setSmsReportLocation(int smsReportLocation) {
        this.smsReportLocation = smsReportLocation;
    }

    public int getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    public int getMsgWhitelistMode() {
        return msgWhitelistMode;
    }

    public void setMsgWhitelistMode(int msgWhitelistMode) {
        this.msgWhitelistMode = msgWhitelistMode;
    }

    public List<WatchMenuFunctionItemInfo> getWatchMenuInfoList() {
        return watchMenuInfoList;
    }

    public void setWatchMenuInfoList(List<WatchMenuFunctionItemInfo> watchMenuInfoList) {
        this.watchMenuInfoList = watchMenuInfoList;
    }

    public ClassTimeOptionInfo getClassTimeOptionInfo() {
        return classTimeOptionInfo;
    }

    public void setClassTimeOptionInfo(ClassTimeOptionInfo classTimeOptionInfo) {
        this.classTimeOptionInfo = classTimeOptionInfo;
    }

    /**
     * App message notification states by key (the "app_msg_notify" value), e.g. {"emergency_call":
     * 1}; null when never cached.
     */
    public Map<String, Integer> getMsgNotifyMap() {
        return msgNotifyMap;
    }

    /**
     * Copies the cached map, turning each value into an int: numbers as they are, true/false as 1/0,
     * numeric text parsed. Entries with a null or other value are left out; a null map clears it.
     */
    public void setMsgNotifyMap(Map<?, ?> msgNotifyMap) {
        if (msgNotifyMap == null) {
            this.msgNotifyMap = null;
            return;
        }

        Map<String, Integer> states = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : msgNotifyMap.entrySet()) {
            Object value = entry.getValue();
            Integer state = null;
            if (value instanceof Number) {
                state = ((Number) value).intValue();
            } else if (value instanceof Boolean) {
                state = ((Boolean) value) ? 1 : 0;
            } else if (value instanceof String) {
                try {
                    state = Integer.parseInt(((String) value).trim());
                } catch (NumberFormatException e) {
                    state = null;
                }
            }
            if (state != null) {
                states.put(String.valueOf(entry.getKey()), state);
            }
        }
        this.msgNotifyMap = states;
    }

    public int getFirmwareUpdateMode() {
        return firmwareUpdateMode;
    }

    public void setFirmwareUpdateMode(int firmwareUpdateMode) {
        this.firmwareUpdateMode = firmwareUpdateMode;
    }

    public long getUploadFootprintUntil() {
        return uploadFootprintUntil;
    }

    public void setUploadFootprintUntil(long uploadFootprintUntil) {
        this.uploadFootprintUntil = uploadFootprintUntil;
    }

    public JSONObject getAlphaEggAssistant() {
        return alphaEggAssistant;
    }

    public void setAlphaEggAssistant(JSONObject alphaEggAssistant) {
        this.alphaEggAssistant = alphaEggAssistant;
    }
}
