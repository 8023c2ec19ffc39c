/*
 * Keeps the settings and live status of the user's watches in step with a remote watch service,
 * using queued TokenRequest objects. Each command method fills in a request's URL, method and
 * params, appends a RequestStep, and hands the request to the request manager. Each step calls the
 * inherited mapResponse and then branches on request.resultCode. On result 10000, setters write
 * the new value into the per-watch config store through saveConfigValues, which signals
 * configChanged when the watch is the current one. getWatchConfig later reads those stored values
 * back into a WatchConfigInfo. Class times and wifi-list requests are held in memory, and their
 * changes are announced through their own PublishSubjects.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Helper.Security.DigestUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Helper.TripleDesUtil;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchProtoTypeInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchMenuFunctionItemInfo;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every RequestStep below calls mapResponse first, which comes from ResultCodeMapper since it is
 * not defined here, and only then reads request.resultCode. Result 10000 is the one code that
 * every handler treats as the success path.
 */
public class WatchConfigModel extends ResultCodeMapper {
    /**
     * These are the keys that fetchAllConfig asks the server for and that getWatchConfig reads
     * back from the store. A key added here also needs a case in getWatchConfig's switch; without
     * one it is fetched and stored but never reaches WatchConfigInfo.
     */
    private static final String[] CONFIG_KEYS = new String[]{"alertmode", "pic_sync_mode", "volume", "switches", "timingswitch", "setwifi", "mobile_data_traffic_limit", "sms_report_position", "location_mode", "sms_config", "menu_config", "class_time_option", "app_msg_notify", "firmware_update", "upload_footprint_until", "alpha_egg_assistant"};

    /**
     * Each subject emits the constant 0 as a bare signal with no payload, so subscribers must
     * re-read state through the getters. This one fires only from saveWatchStatus, and only when
     * the saved status belongs to the current watch.
     */
    private rx.subjects.PublishSubject<Integer> currentWatchChanged = rx.subjects.PublishSubject.create();
    /**
     * Fired from saveConfigValues, and only when the watch id written matches the current watch at
     * the moment of saving.
     */
    private rx.subjects.PublishSubject<Integer> configChanged = rx.subjects.PublishSubject.create();
    /**
     * Fired from every call to setClassTimeList, including calls that pass back the same mutated
     * list instance.
     */
    private rx.subjects.PublishSubject<Integer> classTimeChanged = rx.subjects.PublishSubject.create();
    /**
     * Fired by dispatchRequestState when a wifi-list request for the current watch moves to
     * Getting or finishes.
     */
    private rx.subjects.PublishSubject<Integer> requestStateChanged = rx.subjects.PublishSubject.create();

    /**
     * Holds the wifi-list requests that dispatchRequestState registered while they were in the
     * Ready state. Entries are removed only by refreshWifiList, and lookups match on each
     * request's "watchid" param.
     */
    private ArrayList<TokenRequest> pendingRequests = new ArrayList<TokenRequest>();
    /**
     * Stays null until fetchClassTimes succeeds or setClassTimeList is called; saveClassTime
     * creates the list when it adds a new class time to a null list.
     */
    private List<ClassTimeInfo> classTimeList;

    public rx.subjects.PublishSubject<Integer> getRequestStateChanged() {
        return (this.requestStateChanged);
    }

    /**
     * Scans pendingRequests in order and returns the first request whose "watchid" param equals
     * watchId, or null when none matches. The request registered by refreshWifiList is the same
     * object whose params fetchWifiList sets, so the lookup sees the watch id placed there.
     */
    public TokenRequest findRequestByWatchId(String watchId) {
        for (TokenRequest item : this.pendingRequests) {
            if (item.params.get("watchid").equals(watchId)) {
                return (item);
            }
        }
        return (null);
    }

    /**
     * Looks up the status of whichever watch is current at call time in the shared list model; no
     * network request is made.
     */
    public WatchStatusInfo getCurrentWatchStatus() {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        return (AppManager.getInstance().getSharedListModel().getWatchStatus(currentWatchId));
    }

    /**
     * A null status is ignored. Any watch's status is stored, but currentWatchChanged fires only
     * when the status's watch id equals the current watch id, so statusInfo.getWatchId() must be
     * non-null.
     */
    public void saveWatchStatus(WatchStatusInfo statusInfo) {
        if (statusInfo == null) {
            return;
        }
        AppManager.getInstance().getSharedListModel().saveWatchStatus(statusInfo);

        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (statusInfo.getWatchId().equals(currentWatchId)) {
            this.currentWatchChanged.onNext(0);
        }
    }

    /**
     * Builds a new WatchConfigInfo for the current watch on every call. Keys with no stored entry
     * or a null value keep WatchConfigInfo's defaults. Each key is cast inside its own try, so a
     * stored value of an unexpected type is logged and skipped without stopping the other keys.
     * For example, a stored entry {"volume":5} gives getConfigValue an Integer 5, which goes to
     * setVolume(5).
     */
    public WatchConfigInfo getWatchConfig() {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        WatchConfigInfo result = new WatchConfigInfo();

        for (String configKey : CONFIG_KEYS) {
            // Checking hasWatchConfig first skips parsing for keys the store has never held.
            if (!AppManager.getInstance().getSharedListModel().hasWatchConfig(currentWatchId, configKey)) {
                continue;
            }
            Object configValue = this.getConfigValue(currentWatchId, configKey);
            if (configValue == null) {
                continue;
            }
            try {
                switch (configKey) {
                    case "alertmode": {
                        // The (int) cast unboxes the parsed Integer; a value parsed as another
                        // type throws here, and the catch below absorbs it.
                        result.setAlertMode((int) configValue);
                        break;
                    }
                    case "pic_sync_mode": {
                        result.setPicSyncMode((int) configValue);
                        break;
                    }
                    case "volume": {
                        result.setVolume((int) configValue);
                        break;
                    }
                    case "switches": {
                        result.setSwitches((String) configValue);
                        break;
                    }
                    case "timingswitch": {
                        // setTimingSwitch stores TimingSwitchInfo.toString(), so this constructor
                        // parses back the same string form.
                        TimingSwitchInfo timingSwitchInfo = new TimingSwitchInfo((String) configValue);
                        result.setTimingSwitchInfo(timingSwitchInfo);
                        break;
                    }
                    case "setwifi": {
                        // setWifi stores WatchWifiInfo.toJSONObject(), so a JSON object is
                        // expected here.
                        WatchWifiInfo watchWifiInfo = new WatchWifiInfo((JSONObject) configValue);
                        result.setWatchWifiInfo(watchWifiInfo);
                        break;
                    }
                    case "mobile_data_traffic_limit": {
                        result.setDataLimitNumber((int) configValue);
                        break;
                    }
                    case "sms_report_position": {
                        result.setSmsReportLocation((int) configValue);
                        break;
                    }
                    case "location_mode": {
                        result.setLocationMode((int) configValue);
                        break;
                    }
                    case "sms_config": {
                        result.setMsgWhitelistMode((int) configValue);
                        break;
                    }
                    case "menu_config": {
                        List<WatchMenuFunctionItemInfo> newItems = new ArrayList<>();

                        // Each array element must be a JSON object with "key" and "enable", which
                        // is the shape setMenuConfig sends and saves.
                        for (Object newItem : (JSONArray) configValue) {
                            WatchMenuFunctionItemInfo watchMenuFunctionItemInfo = new WatchMenuFunctionItemInfo();
                            watchMenuFunctionItemInfo.setKey(((JSONObject) newItem).getString("key"));
                            watchMenuFunctionItemInfo.setEnable(((JSONObject) newItem).getIntValue("enable"));
                            newItems.add(watchMenuFunctionItemInfo);
                        }

                        result.setWatchMenuInfoList(newItems);
                        break;
                    }
                    case "class_time_option": {
                        ClassTimeOptionInfo classTimeOptionInfo = new ClassTimeOptionInfo((JSONObject) configValue);
                        result.setClassTimeOptionInfo(classTimeOptionInfo);
                        break;
                    }
                    case "app_msg_notify": {
                        // fastjson's JSONObject implements Map, so the object saved by
                        // setAppMsgNotify passes this raw cast.
                        result.setMsgNotifyMap((Map) configValue);
                        break;
                    }
                    case "firmware_update": {
                        // firmware_update is stored wrapped as {"mode": n}, as setFirmwareUpdate
                        // builds it, so only the inner "mode" is read.
                        result.setFirmwareUpdateMode(((JSONObject) configValue).getIntValue("mode"));
                        break;
                    }
                    case "upload_footprint_until": {
                        // Converting through a String accepts the value whether fastjson parsed it
                        // as an Integer or as a Long, which a direct cast would not.
                        result.setUploadFootprintUntil(Long.valueOf(String.valueOf(configValue)));
                        break;
                    }
                    case "alpha_egg_assistant": {
                        result.setAlphaEggAssistant((JSONObject) configValue);
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed conversion only drops that one key; the loop goes on with the remaining
                // keys.
                e.printStackTrace();
            }
        }

        return (result);
    }

    /**
     * The store keeps each value wrapped in a one-entry JSON object under its own key, as
     * saveConfigValues writes it; for example "{\"volume\":5}" yields 5. A null or empty stored
     * string returns null, which getWatchConfig skips.
     */
    private Object getConfigValue(String watchId, String configKey) {
        String configValueString = AppManager.getInstance().getSharedListModel().getWatchConfig(watchId, configKey);
        if (!TextUtils.isEmpty(configValueString)) {
            JSONObject configValueJson = JSONObject.parseObject(configValueString);
            return (configValueJson.get(configKey));
        }
        return (null);
    }

    /**
     * Writes one store entry per map key, each serialized as {key: value}, under the given watch
     * id, whether or not that watch is current. A null map writes nothing and sends no signal. A
     * null value is still written, and getWatchConfig later skips it as absent.
     */
    private void saveConfigValues(String watchId, Map<String, Object> groupConfigValues) {
        if (groupConfigValues == null) {
            return;
        }

        for (String saveKey : groupConfigValues.keySet()) {
            JSONObject configValueJson = new JSONObject();
            configValueJson.put(saveKey, groupConfigValues.get(saveKey));
            AppManager.getInstance().getSharedListModel().saveWatchConfig(watchId, saveKey, configValueJson.toJSONString());
        }

        //只有当前手表的配置变化才通知
        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchId().equals(watchId)) {
            this.configChanged.onNext(0);
        }
    }

    public List<ClassTimeInfo> getClassTimeList() {
        return (this.classTimeList);
    }

    /**
     * Replaces the cached list reference and always signals, so in-place edits by saveClassTime
     * and deleteClassTime reach listeners only through this call.
     */
    public void setClassTimeList(List<ClassTimeInfo> value) {
        this.classTimeList = value;
        this.classTimeChanged.onNext(0);
    }

    /**
     * The id "-1" marks a class time not yet saved on the server. For it, a fresh template is
     * returned and the cached list is not consulted. For any other id, a new ClassTimeInfo built
     * from the matching cached item is returned rather than the cached instance itself. It returns
     * null when the list is null or no id matches.
     */
    public ClassTimeInfo getClassTimeById(String id) {
        if ("-1".equals(id)) {
            //id为-1时返回新建课程表的默认数据
            ClassTimeInfo classTimeTmp = new ClassTimeInfo();
            classTimeTmp.setId(id);
            classTimeTmp.setStatus(1);
            classTimeTmp.setWeek("");
            classTimeTmp.setTitle("");
            // The template's begin and end values are the fixed numbers 86400 and 99000;
            // saveClassTime sends them as "86400,99000".
            classTimeTmp.setBeginTime(86400L);
            classTimeTmp.setEndTime(99000L);
            classTimeTmp.setForbidMode(0);

            return classTimeTmp;
        }

        if (this.getClassTimeList() == null) {
            return (null);
        }

        for (ClassTimeInfo item : this.getClassTimeList()) {
            if (id.equals(item.getId())) {
                return (new ClassTimeInfo(item));
            }
        }

        return (null);
    }

    public rx.subjects.PublishSubject<Integer> getCurrentWatchChanged() {
        return (this.currentWatchChanged);
    }

    public rx.subjects.PublishSubject<Integer> getConfigChanged() {
        return (this.configChanged);
    }

    public rx.subjects.PublishSubject<Integer> getClassTimeChanged() {
        return (this.classTimeChanged);
    }

    /**
     * Queues a status request for watchId with the given pull type and nodata flag. The parsed
     * WatchStatusInfo is handed back through request.extras rather than saved. When pullType is 0,
     * the watch's reported position can be swapped for a fresher phone fix.
     */
    public void fetchCurrentState(TokenRequest request, String watchId, int pullType, int noData) {
        // The timestamp is taken before phone location starts, so the later locationTime >
        // currentTimeMillis check accepts only a fix obtained after this request began.
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        final boolean isProtoTypeOne = this.isProtoTypeOne(watchId);
        // Phone location is started only for a full pull (pullType 0) of a watch whose prototype
        // type is 1, because the position-substitution branch below needs both of those conditions
        // as well.
        if (pullType == 0 && isProtoTypeOne) {
            //启动手机定位，更新一次位置
            AppManager.getInstance().getMapModel().startLocation(AppManager.getInstance().getContext());
        }

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", watchId);
        requestParams.put("pulltype", String.valueOf(pullType));
        requestParams.put("nodata", String.valueOf(noData));

        request.url = "https://service.example/watch/getcurrentstate";
        // Uses a stored timeout preference and falls back to 45000 ms (45 s) when none has been
        // saved.
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                // Three result codes lead to parsing a watch status; for any other code the step
                // leaves extras empty and keeps the mapped code.
                if (request.resultCode == 10000 || request.resultCode == 10008 || request.resultCode == 10005) {
                    JSONObject resultJson = JSONObject.parseObject(request.responseBody);
                    JSONObject watchStatusJson = resultJson.getJSONObject("watch");
                    WatchStatusInfo watchStatusInfo = null;
                    if (watchStatusJson != null) {
                        watchStatusInfo = new WatchStatusInfo(watchStatusJson, request.params.get("watchid"));
                    }
                    // A response without a "watch" object is turned into result code 11, so
                    // callers see a failure even though the server's code was one of the accepted
                    // ones.
                    if (watchStatusInfo == null) {
                        request.resultCode = 11;
                        return;
                    }

                    // Substitution applies only to a full pull with the exact code 10000, not to
                    // the other two accepted codes.
                    if (pullType == 0 && request.resultCode == 10000) {
                        // It also needs a non-zero location type, a non-empty encrypted wifi list
                        // from the watch, and a watch whose prototype type is 1.
                        if (watchStatusInfo.getLocationType() != 0 && !TextUtils.isEmpty(watchStatusInfo.getEncryptWifiList()) && isProtoTypeOne) {
                            WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                List<ScanResult> scanResultList = wifiManager.getScanResults();
                                // The watch reports its wifi entries joined by '$'; each entry may
                                // carry further fields after '|', which matchEncryptedWifi
                                // ignores.
                                String[] encryptedWifiList = watchStatusInfo.getEncryptWifiList().split("\\$");
                                //手机扫描到手表上报的wifi时，用更新且更精确的手机定位代替手表位置
                                if (scanResultList != null && WatchConfigModel.this.matchEncryptedWifi(encryptedWifiList, scanResultList)) {
                                    long locationTime = AppManager.getInstance().getMapModel().locationTime;
                                    int accuracy = AppManager.getInstance().getMapModel().accuracy;
                                    // The phone position replaces the watch's only if the fix is
                                    // newer than the request start and its accuracy number is
                                    // smaller. For example, with a watch accuracy of 500, a later
                                    // phone fix of 30 replaces it, while a fix of 600, or one
                                    // taken before the request, is ignored.
                                    if (locationTime > currentTimeMillis && accuracy < watchStatusInfo.getAccuracy()) {
                                        watchStatusInfo.setLat(String.valueOf(AppManager.getInstance().getMapModel().latitude));
                                        watchStatusInfo.setLon(String.valueOf(AppManager.getInstance().getMapModel().longitude));
                                        watchStatusInfo.setAccuracy(accuracy);
                                    }
                                }
                            }
                        }
                    }

                    // The result reaches callers only through extras under "watch_currentstate";
                    // saving it with saveWatchStatus is left to the caller.
                    request.extras.put("watch_currentstate", watchStatusInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    //手表的原型类型是否为1
    private boolean isProtoTypeOne(String watchId) {
        // The first prototype entry with this watch id decides the result; a watch with no entry
        // counts as not type 1.
        for (WatchProtoTypeInfo protoTypeInfo : AppManager.getInstance().getSharedModel().getProtoTypeList()) {
            if (watchId.equals(protoTypeInfo.getWatchId())) {
                return protoTypeInfo.getProtoType() == 1;
            }
        }

        return false;
    }

    /**
     * 手机扫描到的wifi是否在手表上报的加密wifi列表中
     */
    private boolean matchEncryptedWifi(String[] encryptedWifiList, List<ScanResult> scanResultList) {
        for (ScanResult scanResult : scanResultList) {
            String wifiInfoString = scanResult.BSSID + "$" + TripleDesUtil.encodeBase64(scanResult.SSID.getBytes(StandardCharsets.UTF_8)) + "WIFI_HASH_SALT_PLACEHOLDER";
            String psdnMd5 = DigestUtil.digest(wifiInfoString);
            if (TextUtils.isEmpty(psdnMd5)) {
                continue;
            }

            for (String item : encryptedWifiList) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                String[] itemParts = item.split("\\|");
                if (itemParts[0].equals(psdnMd5)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void fetchAllConfig(TokenRequest request) {
        // Requests every key in CONFIG_KEYS for the current watch in one call.
        this.fetchConfig(request, Arrays.asList(CONFIG_KEYS));
    }

    public void fetchConfig(TokenRequest request, List<String> keys) {
        // The watch id is captured now, so the response is saved under this watch even if the
        // current watch changes before it arrives.
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.params = new HashMap<>();
        JSONArray keyList = new JSONArray();
        // A null keys list sends an empty key_list, and the step below then saves nothing and
        // sends no signal.
        if (keys != null) {
            keyList.addAll(keys);
        }

        JSONObject json = new JSONObject();
        json.put("watchid", currentWatchId);
        json.put("key_list", keyList);
        // The body is sent as a JSON string in the "json_string" param, for example
        // {"watchid":"w1","key_list":["volume"]}, with the PostWithJson method.
        request.params.put("json_string", json.toString());

        request.url = "https://service.example/watch/getconfig";
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    JSONObject configJson = JSON.parseObject(request.responseBody);
                    Map<String, Object> saveConfigValues = new HashMap<>();
                    if (keys != null) {
                        for (String key : keys) {
                            // Each requested key is read from the top level of the response; a key
                            // the server left out is saved as null, which getWatchConfig then
                            // treats as absent.
                            saveConfigValues.put(key, configJson.get(key));
                        }

                        WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void setSwitch(TokenRequest request, int value, int type) {
        // Same as setSwitchWithData with no extra data, so no "data" param is sent.
        this.setSwitchWithData(request, value, type, null);
    }

    /**
     * type chooses which flag changes, and data is sent only when non-null. On success, the
     * current stored config is read, the one flag is set, and whatever getSwitches() then returns
     * is written back under "switches". Types outside 0 to 10 set nothing, but the switches value
     * is still re-saved.
     */
    public void setSwitchWithData(TokenRequest request, int value, int type, String data) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("value", String.valueOf(value));
        requestParams.put("type", String.valueOf(type));
        if (data != null) {
            requestParams.put("data", data);
        }

        request.url = "https://service.example/watch/setswitch";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    // Reading from the store means any key never fetched stays at WatchConfigInfo
                    // defaults when the switches value is rebuilt.
                    WatchConfigInfo config = WatchConfigModel.this.getWatchConfig();
                    switch (type) {
                        case 0:
                            config.setStrangeCall(value);
                            break;
                        case 1:
                            config.setNoDisturb(value);
                            break;
                        case 2:
                            config.setReservePower(value);
                            break;
                        case 3:
                            config.setCallPosition(value);
                            break;
                        case 4:
                            config.setDisAllowShutdown(value);
                            break;
                        case 5:
                            config.setAutoAnswer(value);
                            break;
                        case 6:
                            config.setPowerSaveMode(value);
                            break;
                        case 7:
                            config.setAutoDeleteTimeoutSchedule(value);
                            break;
                        case 8:
                            config.setAccurateWalkNumMode(value);
                            break;
                        case 9:
                            config.setVoLTEMode(value);
                            break;
                        case 10:
                            config.setDataLimitMode(value);
                            if (data != null) {
                                // For type 10, data must be a decimal integer string, because it
                                // is parsed as the traffic limit number.
                                config.setDataLimitNumber(Integer.parseInt(data));
                            }
                            break;
                    }

                    Map<String, Object> saveConfigValues = new HashMap<>();
                    saveConfigValues.put("switches", config.getSwitches());
                    // The traffic limit number is stored only for type 10, the one type that
                    // changes it.
                    if (type == 10) {
                        saveConfigValues.put("mobile_data_traffic_limit", config.getDataLimitNumber());
                    }

                    WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    //设置手表wifi
    public void setWifi(TokenRequest request, int enable, WifiInfo wifiInfo, int wifiType) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("enable", String.valueOf(enable));
        if (enable == 1) {
            requestParams.put("ssid", wifiInfo.getSsid());
            requestParams.put("pwd", wifiInfo.getPwd());
            requestParams.put("mac", wifiInfo.getMac());
            requestParams.put("type", String.valueOf(wifiType));
        }

        request.url = "https://service.example/watch/setwifi";
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    WatchWifiInfo watchWifiInfo = new WatchWifiInfo();
                    watchWifiInfo.setWifiInfo(wifiInfo);
                    watchWifiInfo.setWifiEnable(enable);
                    watchWifiInfo.setWifiType(wifiType);

                    Map<String, Object> saveConfigValues = new HashMap<>();
                    saveConfigValues.put("setwifi", watchWifiInfo.toJSONObject());

                    WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Allows at most one wifi-list request per watch in pendingRequests. If the existing one is in
     * the Getting state, nothing new is started. Otherwise the old entry is dropped, and a new
     * request is created, registered and fetched.
     */
    public void refreshWifiList(String watchId) {
        for (TokenRequest pendingRequest : this.pendingRequests) {
            if (pendingRequest.params.get("watchid").equals(watchId)) {
                if (pendingRequest.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                this.pendingRequests.remove(pendingRequest);
                // The break right after remove stops the for-each before its iterator advances
                // over the modified list, which would otherwise throw
                // ConcurrentModificationException.
                break;
            }
        }

        TokenRequest request = new TokenRequest();
        // This state-reporting step is added before fetchWifiList appends its parsing step, and it
        // reports both the Getting state and completion through dispatchRequestState.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    WatchConfigModel.this.dispatchRequestState(request);
                    return;
                }

                if (request.isDone()) {
                    WatchConfigModel.this.dispatchRequestState(request);
                }
            }
        });
        // Dispatched before fetchWifiList sets params, so only the Ready branch (adding to
        // pendingRequests) can apply here, and that branch does not read the watch id.
        this.dispatchRequestState(request);

        this.fetchWifiList(request, watchId);
    }

    /**
     * Queues a wifi-list request for watchId. The response's "list" array becomes WifiInfo objects
     * in extras under "wifiInfoList"; a missing or empty array yields an empty list. Nothing is
     * persisted.
     */
    public void fetchWifiList(TokenRequest request, String watchId) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", watchId);

        request.url = "https://service.example/watch/getwifis";
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    JSONObject resultJson = JSON.parseObject(request.responseBody);

                    List<WifiInfo> wifiInfoList = new ArrayList<>();
                    JSONArray wifiArray = resultJson.getJSONArray("list");
                    if (wifiArray != null && !wifiArray.isEmpty()) {
                        for (int i = 0; i < wifiArray.size(); i++) {
                            wifiInfoList.add(new WifiInfo(wifiArray.getJSONObject(i)));
                        }
                    }

                    request.extras.put("wifiInfoList", wifiInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * A Ready request is only added to pendingRequests, with no signal. Getting and finished
     * requests signal requestStateChanged, but only when their watch id equals the current one.
     * Ready is tested before isDone, so a request in Ready never takes the done branch.
     */
    private void dispatchRequestState(TokenRequest request) {
        String watchId = request.params.get("watchid");
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        if (request.state == OurRequest.ResRequestState.Ready) {
            this.pendingRequests.add(request);
        } else if (request.state == OurRequest.ResRequestState.Getting) {
            if (watchId.equals(currentWatchId)) {
                this.requestStateChanged.onNext(0);
            }
        } else if (request.isDone()) {
            if (watchId.equals(currentWatchId)) {
                this.requestStateChanged.onNext(0);
            }
        }
    }

    /**
     * On 10000, marks the current watch offline in the watch list and pushes the list back through
     * updateWatchList. On 10023, the response's "push_result_data" field is itself a JSON string,
     * so it is parsed a second time and its "extra_code" int is put in extras.
     */
    public void remoteShutdown(TokenRequest request) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);

        request.url = "https://service.example/watch/remoteshutdown";
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    // The WatchInfo objects in the returned list are changed in place before the
                    // list is passed to updateWatchList.
                    List<WatchInfo> newWatchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
                    if (newWatchList != null) {
                        for (WatchInfo newWatchInfo : newWatchList) {
                            if (newWatchInfo.getId().equals(currentWatchId)) {
                                newWatchInfo.setIsOnline(false);
                            }
                        }

                        AppManager.getInstance().getWatchManagerModel().updateWatchList(newWatchList);
                    }
                } else if (request.resultCode == 10023) {
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    String pushResultData = jsonObject.getString("push_result_data");
                    if (!TextUtils.isEmpty(pushResultData)) {
                        JSONObject pushResultDataJsonObject = JSONObject.parseObject(pushResultData);
                        request.extras.put("extra_code", pushResultDataJsonObject.getIntValue("extra_code"));
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the volume for the current watch and, on success, stores the same int under "volume",
     * which getWatchConfig reads back.
     */
    public void setVolume(TokenRequest request, int volume) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("value", String.valueOf(volume));

        request.url = "https://service.example/watch/setvolume";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> saveConfigValues = new HashMap<>();
                    saveConfigValues.put("volume", volume);

                    WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Requests tasks of type "1" for the current watch. On success, the cached class-time list is
     * replaced wholesale, even with an empty list, so items removed on the server disappear
     * locally, and classTimeChanged fires.
     */
    public void fetchClassTimes(TokenRequest request) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("type", "1");

        request.url = "https://service.example/watch/gettask";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    List<ClassTimeInfo> newClassTimeList = new ArrayList<>();
                    JSONObject resultJson = JSON.parseObject(request.responseBody);
                    JSONArray tasksArray = resultJson.getJSONArray("tasks");
                    if (tasksArray != null && !tasksArray.isEmpty()) {
                        for (int i = 0; i < tasksArray.size(); i++) {
                            ClassTimeInfo classTimeInfo = new ClassTimeInfo(tasksArray.getJSONObject(i));
                            newClassTimeList.add(classTimeInfo);
                        }
                    }

                    WatchConfigModel.this.setClassTimeList(newClassTimeList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the class time with begin and end joined as "begin,end", for example "86400,99000" for
     * the new-item template. On success, a "-1" item takes the server's taskid and is appended.
     * Any other item replaces the cached entry whose id equals the returned taskid, or changes
     * nothing if none matches. Listeners are signalled in every success case.
     */
    public void saveClassTime(TokenRequest request, ClassTimeInfo classTimeInfo) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        requestParams.put("taskid", classTimeInfo.getId());
        requestParams.put("repeat", "1");
        requestParams.put("taskdatetime", classTimeInfo.getBeginTime() + "," + classTimeInfo.getEndTime());
        requestParams.put("week", classTimeInfo.getWeek());
        requestParams.put("content", classTimeInfo.getTitle());
        requestParams.put("status", String.valueOf(classTimeInfo.getStatus()));
        requestParams.put("type", "1");
        requestParams.put("forbid_mode", String.valueOf(classTimeInfo.getForbidMode()));

        request.url = "https://service.example/watch/savetask";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    JSONObject resultJson = JSON.parseObject(request.responseBody);
                    String taskId = resultJson.getString("taskid");
                    // "-1" is the same marker getClassTimeById uses for its new-item template, so
                    // an item obtained from that template is added rather than replaced.
                    if (classTimeInfo.getId().equals("-1")) {
                        classTimeInfo.setId(taskId);
                        if (WatchConfigModel.this.classTimeList == null) {
                            WatchConfigModel.this.classTimeList = new ArrayList<>();
                        }
                        WatchConfigModel.this.classTimeList.add(classTimeInfo);
                    } else if (WatchConfigModel.this.classTimeList != null) {
                        // idx stays -1 when no cached id equals the returned taskid, and the list
                        // is then left unchanged.
                        int idx = -1;
                        for (ClassTimeInfo item : WatchConfigModel.this.classTimeList) {
                            if (item.getId().equals(taskId)) {
                                idx = WatchConfigModel.this.classTimeList.indexOf(item);
                            }
                        }

                        if (idx != -1) {
                            classTimeInfo.setId(taskId);
                            WatchConfigModel.this.classTimeList.set(idx, classTimeInfo);
                        }
                    }

                    WatchConfigModel.this.setClassTimeList(WatchConfigModel.this.classTimeList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * On success, removes the first cached class time with this id and signals. When the list is
     * null or empty, or no id matches, nothing changes and no signal is sent. The break after
     * remove is needed to leave the for-each before it iterates over the modified list.
     */
    public void deleteClassTime(TokenRequest request, String classTimeId) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        requestParams.put("taskid", classTimeId);

        request.url = "https://service.example/watch/deltask";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    if (WatchConfigModel.this.classTimeList == null || WatchConfigModel.this.classTimeList.isEmpty()) {
                        return;
                    }

                    for (ClassTimeInfo classTimeInfo : WatchConfigModel.this.classTimeList) {
                        if (classTimeInfo.getId().equals(classTimeId)) {
                            WatchConfigModel.this.classTimeList.remove(classTimeInfo);
                            WatchConfigModel.this.setClassTimeList(WatchConfigModel.this.classTimeList);
                            break;
                        }
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The on and off times are seconds: each is multiplied by 1000, passed to
     * DateUtil.getEpochDayOffset, and the result divided by 1000 back to seconds before sending.
     * On success, the toString() form is stored, which getWatchConfig parses back with
     * TimingSwitchInfo(String).
     */
    public void setTimingSwitch(TokenRequest request, TimingSwitchInfo timingSwitchInfo) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("onenable", timingSwitchInfo.isOnEnable() ? "1" : "0");
        requestParams.put("ontime", String.valueOf(DateUtil.getEpochDayOffset(timingSwitchInfo.getOnTime() * 1000L) / 1000L));
        requestParams.put("offenable", timingSwitchInfo.isOffEnable() ? "1" : "0");
        requestParams.put("offtime", String.valueOf(DateUtil.getEpochDayOffset(timingSwitchInfo.getOffTime() * 1000L) / 1000L));

        request.url = "https://service.example/watch/timingswitch";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> saveConfigValues = new HashMap<>();
                    saveConfigValues.put("timingswitch", timingSwitchInfo.toString());

                    WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the alert mode for the current watch and, on success, stores the same int under
     * "alertmode".
     */
    public void setAlertMode(TokenRequest request, int alertMode) {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("watchid", currentWatchId);
        requestParams.put("value", String.valueOf(alertMode));

        request.url = "https://service.example/watch/setalertmode";
        request.params = requestParams;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> saveConfigValues = new HashMap<>();
                    saveConfigValues.put("alertmode", alertMode);

                    WatchConfigModel.this.saveConfigValues(currentWatchId, saveConfigValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Throttled to once per 5 minutes (1000 * 60 * 5 = 300000 ms). With no saved time, the default
     * 0 makes the first call always due. The timestamp is saved before the request is queued, so a
     * failed pull still waits out the full interval. A second step is appended to the request
     * after pullGpsData has already enqueued it.
     */
    public void pullGpsDataIfDue() {
        Calendar currentCalendar = Calendar.getInstance();
        final long currentTimeMillis = currentCalendar.getTimeInMillis();

        final long lastRequestTimeMillis = PreferenceUtil.getLong("APP_SP_KEY_LAST_REQUEST_PULL_GPS_DATA_TIME", 0L);
        if (currentTimeMillis - lastRequestTimeMillis > 1000 * 60 * 5) {
            PreferenceUtil.putLong("APP_SP_KEY_LAST_REQUEST_PULL_GPS_DATA_TIME", currentTimeMillis);

            final TokenRequest request = new TokenRequest();
            this.pullGpsData(request);

            request.steps.add(new RequestStep() {
                @Override
                public void execute() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        return;
                    }

                    request.isDone();
                }
            });
        }
    }

    /**
     * Sends a GET with no params. The success branch is empty, so callers learn the outcome only
     * from the request's mapped result code.
     */
    public void pullGpsData(TokenRequest request) {
        request.url = "https://service.example/watch/pullgpsdata";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Throttled to once per 15 minutes (900000 ms). When due, it queues one "uploadbaseinfo"
     * command with a new request for each watch in the watch list, then saves the timestamp.
     */
    public void uploadBaseInfoIfDue() {
        Calendar currentCalendar = Calendar.getInstance();
        long currentTimeMillis = currentCalendar.getTimeInMillis();

        long lastRequestTimeMillis = PreferenceUtil.getLong("APP_SP_KEY_LAST_REQUEST_UPLOAD_BASE_INFO_TIME", 0L);
        if (currentTimeMillis - lastRequestTimeMillis > 1000 * 60 * 15) {
            List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
            for (WatchInfo watchInfo : watchList) {
                this.pushSampleCmd(new TokenRequest(), watchInfo.getId(), "uploadbaseinfo", "");
            }

            PreferenceUtil.putLong("APP_SP_KEY_LAST_REQUEST_UPLOAD_BASE_INFO_TIME", currentTimeMillis);
        }
    }

    /**
     * Adds watchid, cmd and, if non-empty, value to the request's existing params map instead of
     * replacing it, so any params the caller already set are sent too. The success branch is
     * empty, so only the mapped result code is produced.
     */
    public void pushSampleCmd(TokenRequest request, String watchId, String cmd, String value) {
        request.url = "https://service.example/watch/PushSampleCmd";
        request.params.put("watchid", watchId);
        request.params.put("cmd", cmd);

        if (!TextUtils.isEmpty(value)) {
            request.params.put("value", value);
        }

        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Every setconfig setter from here on follows one pattern: it posts {"watchid","key","data"}
     * as "json_string". On success, it stores the same data under that key for the given watchId,
     * which need not be the current watch. configChanged then fires only if that watch is current.
     * This one stores the pic sync mode int.
     */
    public void setPicSyncMode(TokenRequest request, String watchId, int picSyncMode) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "pic_sync_mode");
        json.put("data", picSyncMode);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("pic_sync_mode", picSyncMode);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stores the int under "sms_report_position", which getWatchConfig passes to
     * setSmsReportLocation.
     */
    public void setSmsReportPosition(TokenRequest request, String watchId, int smsReportPosition) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "sms_report_position");
        json.put("data", smsReportPosition);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("sms_report_position", smsReportPosition);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stores the int under "location_mode", which getWatchConfig reads back with an int cast.
     */
    public void setLocationMode(TokenRequest request, String watchId, int locationMode) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "location_mode");
        json.put("data", locationMode);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("location_mode", locationMode);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stores the int under "sms_config", which getWatchConfig passes to setMsgWhitelistMode.
     */
    public void setSmsConfig(TokenRequest request, String watchId, int smsConfig) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "sms_config");
        json.put("data", smsConfig);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("sms_config", smsConfig);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Each item becomes {"key","enable"}; a null list sends and stores an empty array. The same
     * JSONArray that was sent is stored, so it has the shape getWatchConfig's menu_config case
     * reads back.
     */
    public void setMenuConfig(TokenRequest request, String watchId, List<WatchMenuFunctionItemInfo> menuConfig) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "menu_config");

        JSONArray jsonArray = new JSONArray();
        if (menuConfig != null) {
            for (WatchMenuFunctionItemInfo menuItem : menuConfig) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("key", menuItem.getKey());
                itemJson.put("enable", menuItem.getEnable());
                jsonArray.add(itemJson);
            }
        }
        json.put("data", jsonArray);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("menu_config", jsonArray);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * toJSONObject is called once for the request and again when the response arrives, so the
     * stored value reflects classTimeOption's state at response time.
     */
    public void setClassTimeOption(TokenRequest request, String watchId, ClassTimeOptionInfo classTimeOption) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "class_time_option");
        json.put("data", classTimeOption.toJSONObject());

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("class_time_option", classTimeOption.toJSONObject());

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The same JSONObject instance that was sent is stored, and getWatchConfig later reads it back
     * through a Map cast.
     */
    public void setAppMsgNotify(TokenRequest request, String watchId, JSONObject appMsgNotify) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "app_msg_notify");
        json.put("data", appMsgNotify);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("app_msg_notify", appMsgNotify);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The mode is wrapped as {"mode": n} both when sent and when stored, matching the "mode"
     * lookup in getWatchConfig.
     */
    public void setFirmwareUpdate(TokenRequest request, String watchId, int firmwareUpdate) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "firmware_update");

        JSONObject data = new JSONObject();
        data.put("mode", firmwareUpdate);

        json.put("data", data);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("firmware_update", data);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stored as a long; getWatchConfig reads it back through String conversion, so the stored
     * value may come back as either an Integer or a Long.
     */
    public void setUploadFootprintUntil(TokenRequest request, String watchId, long uploadFootprintUntil) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "upload_footprint_until");
        json.put("data", uploadFootprintUntil);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("upload_footprint_until", uploadFootprintUntil);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The JSONObject is stored as given, and getWatchConfig casts it straight back to JSONObject.
     */
    public void setAlphaEggAssistant(TokenRequest request, String watchId, JSONObject alphaEggAssistant) {
        request.url = "https://service.example/watch/setconfig";
        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "alpha_egg_assistant");
        json.put("data", alphaEggAssistant);

        request.params.put("json_string", json.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                WatchConfigModel.this.mapResponse(request);

                if (request.resultCode == 10000) {
                    Map<String, Object> configValues = new HashMap<>();
                    configValues.put("alpha_egg_assistant", alphaEggAssistant);

                    WatchConfigModel.this.saveConfigValues(watchId, configValues);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
