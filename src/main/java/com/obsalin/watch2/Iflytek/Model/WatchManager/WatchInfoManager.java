/*
 * Keeps the account's watch list and the id of the current watch in memory, mirrors both to local
 * storage, and tells listeners through PublishSubjects when they change. Each request method fills
 * a TokenRequest, appends a RequestStep that runs mapResponse and then updates the cache or the
 * request's extras, and enqueues it. updateWatchList is the one place where the cached list is
 * replaced: it diffs old and new by id, clears stored data of removed watches, keeps the current
 * id pointing at a listed watch and then fires watchListChanged. PollTask refetches the list every
 * 60 seconds until stopPolling or a 10002 result ends the chain.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手表管理缓存类
 * 管理手表列表，缓存当前手表状态
 */
public class WatchInfoManager extends ResultCodeMapper {

    //当前手表列表
    private List<WatchInfo> watchList = new ArrayList<>();
    //手表列表变化的通知器
    private rx.subjects.PublishSubject<Integer> watchListChanged = rx.subjects.PublishSubject.create();
    //当前手表Id
    private String currentWatchId = "";
    //当前手表Id变化的通知器
    private rx.subjects.PublishSubject<Integer> currentWatchIdChanged = rx.subjects.PublishSubject.create();
    /**
     * Fires 0 once for every watch that updateWatchList finds new.
     */
    private rx.subjects.PublishSubject<Integer> watchAddedSubject;
    /**
     * Fires 0 once for every cached watch that updateWatchList no longer finds.
     */
    private rx.subjects.PublishSubject<Integer> watchRemovedSubject;
    //手表信息编辑成功的通知器
    private rx.subjects.PublishSubject<Integer> watchInfoModified = rx.subjects.PublishSubject.create();
    //账号下备份过数据的手表（换新手表时可选），随手表列表下发
    private List<WatchBackupInfo> watchBackupList = new ArrayList<>();

    /**
     * Created in the constructor without a Looper argument, so PollTask runs on the thread that
     * built this manager.
     */
    private Handler handler;
    private boolean polling;
    /**
     * A single Runnable instance, which lets removeCallbacks find and cancel a pending run.
     */
    private PollTask pollTask;

    /**
     * Restores the last current watch id and the stored watch list, and requests the skin config
     * of each stored watch, so the cache is usable before the first network answer.
     */
    public WatchInfoManager() {
        handler = new Handler();
        pollTask = new PollTask();
        polling = true;
        watchAddedSubject = rx.subjects.PublishSubject.create();
        watchRemovedSubject = rx.subjects.PublishSubject.create();

        currentWatchId = PreferenceUtil.getString("APP_SP_KEY_CURRENT_WATCH_ID", "");
        watchList = AppManager.getInstance().getSharedListModel().getWatchList();
        for (WatchInfo watchInfo : watchList) {
            AppManager.getInstance().getWatchSkinModel().fetchWatchConfig(watchInfo);
        }
    }

    /**
     * Only the list is dropped; currentWatchId and the stored copies stay, and no subject fires.
     */
    @Override
    public void reset() {
        watchList = new ArrayList<>();
    }

    /**
     * 获取手表列表
     *
     * @return 手表列表
     */
    public List<WatchInfo> getWatchList() {
        // Returns a new list holding the same WatchInfo objects, so adding or removing entries
        // leaves the cache alone, but changing an entry changes the cached watch too.
        List<WatchInfo> watchInfoList = new ArrayList<WatchInfo>();
        watchInfoList.addAll(watchList);
        return watchInfoList;
    }

    /**
     * 更新手表列表
     *
     * @param watchInfoList 手表列表
     */
    public void updateWatchList(List<WatchInfo> watchInfoList) {
        // Runs before watchList is replaced, since containsWatch must compare against the old
        // list; each new watch also gets its skin and product config requested.
        for (WatchInfo watchInfo : watchInfoList) {
            if (!containsWatch(watchInfo, watchList)) {
                watchAddedSubject.onNext(0);
                AppManager.getInstance().getWatchSkinModel().fetchWatchConfig(watchInfo);
                AppManager.getInstance().getWatchSkinModel().requestProductConfig(AppManager.getInstance().getContext(), watchInfo.getProductType());
            }
        }

        // A watch missing from the new list loses its cached data, phone, settings, stats and bind
        // list.
        for (WatchInfo watchInfo : watchList) {
            if (!containsWatch(watchInfo, watchInfoList)) {
                AppManager.getInstance().getSharedListModel().clearWatchData(watchInfo.getId());
                AppManager.getInstance().getSharedListModel().clearWatchPhone(watchInfo.getId());
                AppManager.getInstance().getSharedListModel().clearWatchSettings(watchInfo.getId());
                AppManager.getInstance().getSharedListModel().clearWatchStats(watchInfo.getId());
                AppManager.getInstance().getSharedListModel().saveWatchBindInfos(watchInfo.getId(), new ArrayList());
                watchRemovedSubject.onNext(0);
            }
        }

        // Refilled in place rather than reassigned, so the list object itself stays the same.
        watchList.clear();
        watchList.addAll(watchInfoList);
        AppManager.getInstance().getSharedListModel().saveWatchList(watchInfoList);

        // Example: cache [A, B] with current B and new list [A, C] fires added for C, clears B's
        // data and fires removed, switches current to A, and only then fires watchListChanged.
        if (!watchList.isEmpty()) {
            boolean exist = false;
            for (WatchInfo watchInfo : watchInfoList) {
                if (watchInfo.getId().equals(currentWatchId)) {
                    exist = true;
                }
            }

            // When the current id is missing from the new list, the first watch becomes current.
            if (!exist) {
                setCurrentWatchId(watchInfoList.get(0).getId());
            }

        } else if (!TextUtils.isEmpty(currentWatchId)) {
            // An empty list clears the current id, which also fires currentWatchIdChanged.
            setCurrentWatchId("");
        }

        watchListChanged.onNext(0);
    }

    /**
     * Entries are matched by id with equals, so each listed watch needs a non-null id.
     */
    private boolean containsWatch(WatchInfo watchInfo, List<WatchInfo> list) {
        for (WatchInfo tempInfo : list) {
            if (tempInfo.getId().equals(watchInfo.getId())) {
                return true;
            }
        }
        return false;
    }

    public rx.subjects.PublishSubject<Integer> getWatchAddedSubject() {
        return watchAddedSubject;
    }

    public rx.subjects.PublishSubject<Integer> getWatchRemovedSubject() {
        return watchRemovedSubject;
    }

    public rx.subjects.PublishSubject<Integer> getWatchListChangedSubject() {
        return watchListChanged;
    }

    /**
     * Fires after editWatchInfo has saved a watch's profile and updated the cached list.
     */
    public rx.subjects.PublishSubject<Integer> getWatchInfoModified() {
        return watchInfoModified;
    }

    /**
     * 获取当前手表Id
     *
     * @return 当前手表Id
     */
    public String getCurrentWatchId() {
        return currentWatchId;
    }

    /**
     * 设置当前手表Id
     *
     * @param currentWatchId 当前手表Id
     */
    public void setCurrentWatchId(String currentWatchId) {
        // Saved to preferences under the key the constructor reads, so the choice survives a
        // restart; subscribers are told even when the id did not change.
        this.currentWatchId = currentWatchId;
        PreferenceUtil.putString("APP_SP_KEY_CURRENT_WATCH_ID", currentWatchId);
        currentWatchIdChanged.onNext(0);
    }

    /**
     * 获取当前手表信息
     *
     * @return 手表信息
     */
    public WatchInfo getCurrentWatch() {
        // Returns null when the list is empty, no watch is current, or the current id is not in
        // the list; otherwise a new WatchInfo built from the cached entry.
        if (watchList != null && !watchList.isEmpty()) {
            if (!TextUtils.isEmpty(currentWatchId)) {
                for (WatchInfo watchInfo : watchList) {
                    if (watchInfo.getId().equals(currentWatchId)) {
                        return new WatchInfo(watchInfo);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取当前手表Id变化的通知器
     *
     * @return 当前手表Id变化的通知器
     */
    public rx.subjects.PublishSubject<Integer> getCurrentWatchIdChangedSubject() {
        return currentWatchIdChanged;
    }

    /**
     * 获取指定手表Id的信息
     *
     * @param watchId 手表Id
     * @return 手表信息
     */
    public WatchInfo getWatch(String watchId) {
        if (getWatchList() == null) {
            return null;
        }
        // watchId is the receiver of equals, so it must not be null; the result is built from the
        // cached entry rather than being the entry itself.
        for (WatchInfo info : getWatchList()) {
            if (watchId.equals(info.getId())) {
                return new WatchInfo(info);
            }
        }
        return null;
    }

    /**
     * 开始定时获取手表列表
     */
    public void startPolling() {
        // Cancelling first keeps at most one pending PollTask in the handler; the first fetch is
        // posted at once, not after the delay.
        stopPolling();
        handler.post(pollTask);
    }

    /**
     * 停止定时器，取消定时任务
     */
    public void stopPolling() {
        // Only removes a run still waiting in the handler; it does not touch a watch list request
        // already enqueued.
        handler.removeCallbacks(pollTask);
    }

    /**
     * After a logout: no more polling, and the watches of the old account are dropped.
     */
    public void release() {
        stopPolling();
        reset();
    }

    /**
     * 获取手表列表
     *
     * @param request 请求参数对象
     */
    public void requestWatchList(TokenRequest request) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("support_private_chat", "true");
        request.params = params;
        request.url = "https://api.service.example/watch/getwatchlist";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    List<WatchInfo> watchInfoList = new ArrayList<>();
                    JSONArray watchInfoJSONArray = response.getJSONArray("list");
                    // A missing or empty "list" gives an empty list, which updateWatchList treats
                    // as every watch removed and which clears the current id.
                    if (watchInfoJSONArray != null && !watchInfoJSONArray.isEmpty()) {
                        for (int i = 0; i < watchInfoJSONArray.size(); i++) {
                            JSONObject watchInfoJSONObject = watchInfoJSONArray.getJSONObject(i);
                            WatchInfo watchInfo = new WatchInfo(watchInfoJSONObject);
                            watchInfoList.add(watchInfo);
                        }
                    }
                    // The watch list is updated before the backup list and server time are read.
                    updateWatchList(watchInfoList);
                    List<WatchBackupInfo> backupList = new ArrayList<>();
                    JSONArray backupJSONArray = response.getJSONArray("backuplist");
                    // The null check in the loop condition leaves an empty backup list when
                    // "backuplist" is missing.
                    for (int i = 0; backupJSONArray != null && i < backupJSONArray.size(); i++) {
                        backupList.add(new WatchBackupInfo(backupJSONArray.getJSONObject(i)));
                    }
                    watchBackupList = backupList;
                    // The value is multiplied by 1000 before storing, so 1700000000 is stored as
                    // 1700000000000.
                    AppManager.getInstance().getSharedModel().setServerTime(response.getLongValue("server_time") * 1000);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 绑定手表
     *
     * @param request     请求参数对象
     * @param bindCode    绑定码
     * @param watchPhone  手表（腕表）手机号码
     * @param nickName    昵称
     * @param relationStr 与手表（腕表）的关系
     */
    public void bindWatch(TokenRequest request, String bindCode, String watchPhone, String nickName, String relationStr) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("bindcode", bindCode);
        // watchphone is sent only when given; the other fields are sent as passed.
        if (!TextUtils.isEmpty(watchPhone)) {
            params.put("watchphone", watchPhone);
        }
        params.put("nickname", nickName);
        params.put("relation", relationStr);

        request.url = "https://api.service.example/watch/watchbind";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    WatchInfo watchInfo = new WatchInfo(response.getJSONObject("watchinfo"));
                    // The parsed watch is also handed back to the caller through extras under
                    // "watchinfo".
                    request.extras.put("watchinfo", watchInfo);

                    List<WatchInfo> newWatchList = getWatchList();
                    newWatchList.add(watchInfo);
                    // Goes through updateWatchList so the new watch fires watchAddedSubject and
                    // gets its configs fetched.
                    updateWatchList(newWatchList);
                    // Called after updateWatchList so the new watch becomes current even when
                    // another listed watch already was; when the list was empty before,
                    // currentWatchIdChanged fires twice with the same id.
                    setCurrentWatchId(watchInfo.getId());
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 解除绑定
     *
     * @param request 请求参数对象
     * @param watchId 手表（腕表）Id
     * @param type    解绑定类型，3-需等待确认，4-取消管理员身份
     * @param userId  解绑定关系用户Id
     */
    public void unbindWatch(TokenRequest request, final String watchId, final int type, final String userId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchId);
        params.put("type", String.valueOf(type));
        params.put("userid", userId);
        request.url = "https://api.service.example/watch/unbind";
        request.params = params;
        // Type 3 gets the configurable longer timeout (45000 ms by default) and the
        // is_wait_confirm flag; the put goes into params, the map just assigned to the request.
        if (type == 3) {
            request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
            request.params.put("is_wait_confirm", "true");
        }
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    // Only types 0, 1, 2 and 4 change the cache; type 3 and any other value leave
                    // it as is.
                    switch (type) {
                        case 2:
                        case 0:
                            removeWatchFromList(watchId);
                            break;
                        case 1:
                            // For type 1 the watch leaves the list only when the unbound user is
                            // the signed-in user.
                            if (userId.equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                                // 当前用户被解绑时移除手表
                                removeWatchFromList(watchId);
                            }
                            break;
                        case 3:
                            // 等待确认
                            break;
                        case 4:
                            // Type 4 stores admin info with this userId and empty other fields
                            // under a key per watch, then clears isAdmin on the cached entry,
                            // which is the shared object from getWatchList, and saves the list
                            // through updateWatchList.
                            WatchAdminInfo watchAdminInfo = new WatchAdminInfo(userId, "", "");
                            PreferenceUtil.putString("USER_SA_KEY_WATCH_ADMIN_INFO_" + watchId, watchAdminInfo.toJSONString());
                            List<WatchInfo>  list = getWatchList();
                            if (list != null) {
                                for (WatchInfo  watchInfo : list) {
                                    if (watchInfo.getId().equals(watchId)) {
                                        watchInfo.setIsAdmin(false);
                                        break;
                                    }
                                }
                                updateWatchList(list);
                            }
                            break;
                    }
                } else if (type == 3 && request.resultCode == 10023) {
                    // 要等待解绑请求的通过或者拒绝
                    String pushResultData = JSONObject.parseObject(request.responseBody).getString("push_result_data");
                    // push_result_data is a JSON string nested inside the body, so it is parsed a
                    // second time to read extra_code.
                    if (!TextUtils.isEmpty(pushResultData)) {
                        request.extras.put("extra_code", JSONObject.parseObject(pushResultData).getIntValue("extra_code"));
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 从缓存中取得所有手表信息，移除对应的手表信息，然后把新的手表列表更新回去
     *
     * @param watchId 手表Id
     */
    public void removeWatchFromList(String watchId) {
        List<WatchInfo> list = getWatchList();
        if (list != null) {
            for (WatchInfo watchInfo : list) {
                if (watchInfo.getId().equals(watchId)) {
                    list.remove(watchInfo);
                    // Stopping right after remove is what keeps the for-each loop from throwing
                    // ConcurrentModificationException.
                    break;
                }
            }
            // Runs even when no watch matched; the dropped watch's stored data is cleared inside
            // updateWatchList.
            updateWatchList(list);
        }
    }

    /**
     * 编辑手表信息
     *
     * @param request   请求参数对象
     * @param watchInfo 需要编辑的手表信息
     */
    public void editWatchInfo(TokenRequest request, final WatchInfo watchInfo) {
        request.url = "https://api.service.example/watch/editinfo";
        request.params = new HashMap<>();
        // Every field is sent, not only changed ones; sex and grade go out as their numeric codes.
        request.params.put("watchid", watchInfo.getId());
        request.params.put("watchname", watchInfo.getName());
        request.params.put("sex", watchInfo.getSex().toIntString());
        request.params.put("headimageurl", watchInfo.getHeadImageUrl());
        request.params.put("height", watchInfo.getHeight());
        request.params.put("weight", watchInfo.getWeight());
        request.params.put("watchphone", watchInfo.getWatchPhone());
        request.params.put("short_phone", watchInfo.getShortPhoneNum());
        request.params.put("second_phone", watchInfo.getSecondPhoneNum());
        request.params.put("relation", watchInfo.getRelation());
        request.params.put("birth", watchInfo.getBirth());
        request.params.put("grade", String.valueOf(watchInfo.getGradeLevel().toIntValue()));
        request.params.put("class_no", watchInfo.getClassNumber());
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    List<WatchInfo> watchInfos = getWatchList();
                    for (WatchInfo watchInfo : watchInfos) {
                        // The step reads values back from request.params rather than from the
                        // watchInfo argument, which the loop variable shadows, and writes them
                        // onto the cached object.
                        if (watchInfo.getId().equals(request.params.get("watchid"))) {
                            watchInfo.setHeadImageUrl(request.params.get("headimageurl"));
                            watchInfo.setName(request.params.get("watchname"));
                            // Parses the string from toIntString back to an int for Sex.valueOf;
                            // grade round-trips through GradeLevel the same way below.
                            watchInfo.setSex(Sex.valueOf(Integer.valueOf(request.params.get("sex")).intValue()));
                            watchInfo.setBirth(request.params.get("birth"));
                            watchInfo.setHeight(request.params.get("height"));
                            watchInfo.setWeight(request.params.get("weight"));
                            watchInfo.setWatchPhone(request.params.get("watchphone"));
                            watchInfo.setShortPhoneNum(request.params.get("short_phone"));
                            watchInfo.setSecondPhoneNum(request.params.get("second_phone"));
                            watchInfo.setRelation(request.params.get("relation"));
                            watchInfo.setGradeLevel(GradeLevel.valueOf(Integer.parseInt(request.params.get("grade"))));
                            watchInfo.setClassNumber(request.params.get("class_no"));
                        }
                    }
                    // The ids are unchanged, so updateWatchList fires no added or removed events,
                    // only watchListChanged, and watchInfoModified follows it.
                    updateWatchList(watchInfos);
                    watchInfoModified.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 对手表执行操作（如 3 恢复出厂设置）。The watch must be online: 10023 means it could not be
     * reached, with the reason in extras under "extra_code".
     *
     * @param request   请求参数对象
     * @param watchId   手表Id
     * @param operation 操作类型
     * @param userId    发起操作的用户Id
     */
    public void requestWatchOperation(TokenRequest request, String watchId, int operation, String userId) {
        request.url = "https://api.service.example/watch/watchoperation";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.params.put("type", String.valueOf(operation));
        request.params.put("userid", userId);
        // Same configurable timeout as a type-3 unbind.
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                // Only this result is handled here; every other outcome is left to the caller
                // through what mapResponse set.
                if (request.resultCode == 10023) {
                    String pushResultData = JSONObject.parseObject(request.responseBody).getString("push_result_data");
                    if (!TextUtils.isEmpty(pushResultData)) {
                        request.extras.put("extra_code", JSONObject.parseObject(pushResultData).getIntValue("extra_code"));
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The watches whose data the account keeps, as the last watch list answer gave them.
     */
    public List<WatchBackupInfo> getWatchBackupList() {
        // A copy, so callers cannot change the cached backup list.
        return new ArrayList<>(watchBackupList);
    }

    /**
     * 换新手表: asks to move the data of a watch (bound now: type 2, a backup: type 1) to the watch
     * of a bind code.
     */
    public void requestWatchChange(TokenRequest request, String watchId, String bindCode, int type) {
        requestWatchChangeStep(request, "https://api.service.example/watch/watchchange", watchId, bindCode, type);
    }

    /**
     * 换新手表数据迁移: moves the data once requestWatchChange was accepted.
     */
    public void requestWatchDataTransfer(TokenRequest request, String watchId, String bindCode, int type) {
        requestWatchChangeStep(request, "https://api.service.example/watch/watchdatatransfer", watchId, bindCode, type);
    }

    /**
     * Shared by both watch-change calls; the step only maps the result code and leaves the cached
     * watch list unchanged.
     */
    private void requestWatchChangeStep(final TokenRequest request, String url, String watchId, String bindCode, int type) {
        request.url = url;
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.params.put("bindcode", bindCode);
        request.params.put("type", String.valueOf(type));
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取绑定列表
     *
     * @param request        请求参数对象
     * @param watchId        手表(腕表)Id
     * @param withPhoneCount 请求类型
     */
    public void requestWatchBindList(TokenRequest request, String watchId, int withPhoneCount) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchId);
        params.put("type", String.valueOf(withPhoneCount));
        // 指定返回的号码格式
        params.put("phone_format", "1");
        request.url = "https://api.service.example/watch/getwatchbind";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSONObject.parseObject(request.responseBody);
                    List<WatchBindInfo> watchBindInfoList = new ArrayList<>();
                    JSONArray watchBindInfoJSONArray = response.getJSONArray("list");
                    // On code 10000 extras always get "watchbindlist", an empty list when "list"
                    // is absent or empty.
                    if (watchBindInfoJSONArray != null && !watchBindInfoJSONArray.isEmpty()) {
                        for (int i = 0; i < watchBindInfoJSONArray.size(); i++) {
                            JSONObject watchBindInfoJSONObject = watchBindInfoJSONArray.getJSONObject(i);
                            // Each entry goes through WatchBindInfo's setPhone, so a phone with
                            // two or more '|' keeps only its first segment.
                            watchBindInfoList.add(new WatchBindInfo(watchBindInfoJSONObject));
                        }
                    }
                    request.extras.put("watchbindlist", watchBindInfoList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 检查手表是否可以绑定
     *
     * @param request 请求参数对象
     * @param bindCode 手表或手环的绑定码
     */
    public void checkWatch(TokenRequest request, String bindCode) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("bindcode", bindCode);
        request.url = "https://api.service.example/watch/checkwatch";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {

                mapResponse(request);
                // The body is parsed for every result code, before the code is checked.
                JSONObject response = JSON.parseObject(request.responseBody);
                // 返回手表号码
                if (request.resultCode == 31800) {
                    final String watchPhone = response.getString("watchphone");
                    request.extras.put("watchphone", watchPhone);
                }
                // 返回管理员号码
                else if (request.resultCode == 31802) {
                    final String adminPhone = response.getString("adminphone");
                    request.extras.put("adminphone", adminPhone);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 刷新手表手机号方法
     *
     * @param watchId 手表Id
     */
    public void refreshWatchPhone(String watchId) {
        TokenRequest request = new TokenRequest();
        // This step is added before updateWatchPhoneRequest adds its own; it returns while the
        // request is still in the Getting state and otherwise only calls isDone, ignoring what it
        // returns.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                request.isDone();
            }
        });
        updateWatchPhoneRequest(request, watchId);
    }

    /**
     * 更新手表手机号
     *
     * @param request 请求参数对象
     * @param watchId 手表Id
     */
    public void updateWatchPhoneRequest(TokenRequest request, String watchId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchId);
        request.url = "https://api.service.example/watch/UpdateWatchPhone";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                int code = request.resultCode;
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 数据升级（通讯录）
     *
     * @param request 请求参数对象
     * @param watchId 手表Id
     */
    public void upgradeWatchData(TokenRequest request, String watchId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchId);
        params.put("data_type", "1");
        request.url = "https://api.service.example/watch/UpgradeWatchData";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    String list = PreferenceUtil.getString("APP_SP_KEY_HAS_UPGRADE_CONTACTS_WATCH_ID_LIST", "");
                    // Appends with a leading '|', so starting from "" the ids w1 then w2 give
                    // "|w1|w2"; the same id passed twice is appended twice.
                    list += "|" + watchId;
                    PreferenceUtil.putString("APP_SP_KEY_HAS_UPGRADE_CONTACTS_WATCH_ID_LIST", list);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    private class PollTask implements Runnable {
        @Override
        public void run() {
            // A fresh request per run, since a TokenRequest carries its own steps, params and
            // result.
            TokenRequest request = new TokenRequest();
            request.steps.add(new RequestStep() {
                @Override
                public void execute() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        return;
                    }
                    // A 10002 result shows an error dialog if an activity is open and does not
                    // reschedule, so polling stays stopped until startPolling is called again; any
                    // other finished result schedules the next run in 60000 ms.
                    if (request.isDone()) {
                        if (request.resultCode == 10002) {
                            if (ActivityTracker.getCurrentActivity() != null) {
                                ErrorDialogHelper.showErrorCode(ActivityTracker.getCurrentActivity(), R.string.token_expired, request.resultCode);
                            }
                        } else {
                            handler.postDelayed(pollTask, 60000L);
                        }
                    }
                }
            });
            // requestWatchList appends its own step after this one and enqueues the request.
            requestWatchList(request);
        }
    }

    public boolean needWatchUseTips(String watchId) {
        // The attribute key is the fixed prefix with the watch id appended directly, with no
        // separator.
        JSONObject watchUseTips = AppManager.getInstance().getSharedListModel().getSharedAttribute("USER_SA_KEY_IS_NEED_WATCH_USE_TIPS" + watchId);
        // Defaults to true when nothing is stored or the stored value cannot be read as a boolean.
        if (watchUseTips != null) {
            try {
                return watchUseTips.getBooleanValue("USER_SA_KEY_IS_NEED_WATCH_USE_TIPS");
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Overwrites the stored attribute for this watch with a new object holding only this flag.
     */
    public void setNeedWatchUseTips(String watchId, boolean isNeed) {
        JSONObject watchUseTips = new JSONObject();
        watchUseTips.put("USER_SA_KEY_IS_NEED_WATCH_USE_TIPS", Boolean.valueOf(isNeed));
        AppManager.getInstance().getSharedListModel().saveSharedAttribute("USER_SA_KEY_IS_NEED_WATCH_USE_TIPS" + watchId, watchUseTips);
    }
}
