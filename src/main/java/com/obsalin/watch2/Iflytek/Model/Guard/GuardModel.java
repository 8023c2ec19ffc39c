package com.obsalin.watch2.Iflytek.Model.Guard;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The Guard area's model, created by AppManager.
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

    // Guard settings per watch id, as the last getguardinfo answer gave them.
    private final Map<String, GuardInfo> guardInfos = new HashMap<>();
    // Pushes say the settings changed on the server; the cache is then fetched again.
    private final rx.subjects.PublishSubject<Integer> guardInfoChanged = rx.subjects.PublishSubject.create();
    // The cache holds new settings.
    private final rx.subjects.PublishSubject<Integer> guardInfoModified = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> getGuardInfoChanged() {
        return guardInfoChanged;
    }

    public rx.subjects.PublishSubject<Integer> getGuardInfoModified() {
        return guardInfoModified;
    }

    /**
     * The cached settings of the watch, or null before the first answer.
     */
    public GuardInfo getGuardInfo(String watchId) {
        return guardInfos.get(watchId);
    }

    public void requestGuardInfo(final TokenRequest request, final String watchId) {
        request.url = "https://service.example/watch/getguardinfo";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject guard = JSON.parseObject(request.responseBody).getJSONObject("guard");
                    if (guard != null) {
                        guardInfos.put(watchId, new GuardInfo(guard));
                        guardInfoModified.onNext(0);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
