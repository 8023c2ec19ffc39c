package com.obsalin.watch2.Iflytek.Model.Guard;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Guard area's model, created by AppManager: the school-guard settings of each watch, the
 * requests that read and set them, and the guard record list.
 */
public class GuardModel extends ResultCodeMapper {
    /**
     * 守护状态: the school-run guard's state through the day.
     */
    public enum GuardState {
        GuardState_Close,
        GuardState_Ready,
        GuardState_ReadyForTodayGuard,
        GuardState_StartForGotoSchool,
        GuardState_GuardingForGotoSchool,
        GuardState_EndForGotoSchool,
        GuardState_StartForAfterSchool,
        GuardState_GuardingForAfterSchool,
        GuardState_EndForAfterSchool
    }

    /**
     * Guard info by watch id, as the server last sent it.
     */
    private final Map<String, GuardInfo> guardInfos = new HashMap<>();

    /**
     * Fired when fresh guard info has arrived or a setting was saved: screens render it again.
     */
    private final rx.subjects.PublishSubject<Integer> guardInfoModified = rx.subjects.PublishSubject.create();
    /**
     * Fired when the guard info held here is outdated (a push says the settings changed):
     * screens request it again.
     */
    private final rx.subjects.PublishSubject<Integer> guardInfoOutdated = rx.subjects.PublishSubject.create();
    /**
     * Fired when new guard records wait on the server: screens request the list again.
     */
    private final rx.subjects.PublishSubject<Integer> guardRecordChanged = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> getGuardInfoModified() {
        return guardInfoModified;
    }

    public rx.subjects.PublishSubject<Integer> getGuardInfoChangedObservable() {
        return guardInfoModified;
    }

    public rx.subjects.PublishSubject<Integer> getGuardInfoChanged() {
        return guardInfoOutdated;
    }

    public rx.subjects.PublishSubject<Integer> getGuardInfoOutdatedObservable() {
        return guardInfoOutdated;
    }

    public rx.subjects.PublishSubject<Integer> getConfigChangedSubject() {
        return guardInfoOutdated;
    }

    public rx.subjects.PublishSubject<Integer> getGuardRecordChangedObservable() {
        return guardRecordChanged;
    }

    public rx.subjects.PublishSubject<Integer> getRecordUpdateSubject() {
        return guardRecordChanged;
    }

    /**
     * Null until the watch's guard info has been fetched.
     */
    public GuardInfo getGuardInfo(String watchId) {
        return guardInfos.get(watchId);
    }

    /**
     * Now, as the server counts it.
     */
    public long getCurrentTime() {
        return AppManager.getInstance().getSharedModel().getServerTime();
    }

    /**
     * Stores the "guard" object of a successful answer and tells the screens.
     */
    private void cacheGuardInfo(String watchId, TokenRequest request) {
        JSONObject guard = JSON.parseObject(request.responseBody).getJSONObject("guard");
        GuardInfo guardInfo = new GuardInfo(guard == null ? new JSONObject() : guard);
        guardInfos.put(watchId, guardInfo);
        request.extras.put("guard_info", guardInfo);
        guardInfoModified.onNext(0);
    }

    // 获取守护信息
    public void requestGuardInfo(final TokenRequest request, final String watchId) {
        request.url = "https://service.example/guard/getguardinfo";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    cacheGuardInfo(watchId, request);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 获取守护记录, newest first
    public void requestGuardRecordList(final TokenRequest request, String watchId) {
        request.url = "https://service.example/guard/getguardrecords";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    List<GuardRecordInfo> records = new ArrayList<>();
                    JSONArray list = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            records.add(new GuardRecordInfo(list.getJSONObject(i)));
                        }
                    }
                    request.extras.put("list", records);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void requestSetGuardInfo(TokenRequest request, String watchId, String key, boolean enable) {
        setGuardField(request, watchId, key, enable);
    }

    public void requestSetGuardSite(TokenRequest request, String watchId, String key, GuardSiteInfo siteInfo) {
        setGuardField(request, watchId, key, siteInfo.toJSONObject());
    }

    public void requestSetGuardWifi(TokenRequest request, String watchId, String key, WifiInfo wifiInfo) {
        JSONObject wifi = new JSONObject();
        wifi.put("ssid", wifiInfo.getSsid());
        wifi.put("mac", wifiInfo.getMac());
        setGuardField(request, watchId, key, wifi);
    }

    public void requestUpdateGuard(TokenRequest request, String watchId, String key, GuardTimeInfo timeInfo) {
        setGuardField(request, watchId, key, timeInfo.toJSONObject());
    }

    /**
     * 设置守护: one setting by its key ("enable", "school_sites", "home_sites", "homewifi",
     * "time"); the answer carries the whole guard info as saved.
     */
    private void setGuardField(final TokenRequest request, final String watchId, String key, Object data) {
        request.url = "https://service.example/guard/setguardinfo";
        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", key);
        json.put("data", data);
        request.params = new HashMap<>();
        request.params.put("json_string", json.toJSONString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    cacheGuardInfo(watchId, request);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
