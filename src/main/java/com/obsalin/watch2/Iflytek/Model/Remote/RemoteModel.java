package com.obsalin.watch2.Iflytek.Model.Remote;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Remote area's model; AppManager creates it and releases it at logout.
 */
public class RemoteModel extends ResultCodeMapper {

    /**
     * 请求手表的远程资源列表
     *
     * The resources the server answers are stored in WatchDatabase (tb_remote_res); read them with
     * getLocalResList and the same fromId and count. The new ones are also handed back in extras
     * "list".
     *
     * @param watchId  手表id
     * @param category 资源分类
     * @param fromId   -2: start from the newest; otherwise a resource id to page from
     * @param count    negative: older than fromId (newest first); positive: newer than fromId
     */
    public void requestResList(final TokenRequest request, final String watchId,
                               RemoteResInfo.RemoteResCategory category, long fromId, int count) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchId);
        params.put("type", String.valueOf(getResType(category)));
        params.put("fromid", String.valueOf(fromId));
        params.put("count", String.valueOf(count));
        request.url = "https://api.service.example/remote/getreslist";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    List<RemoteResInfo> resList = new ArrayList<>();
                    JSONArray resArray = response.getJSONArray("list");
                    if (resArray != null) {
                        for (int i = 0; i < resArray.size(); i++) {
                            RemoteResInfo resInfo = new RemoteResInfo(resArray.getJSONObject(i));
                            // A resource already stored keeps its download state and cache path.
                            AppManager.getInstance().getSharedListModel().insertRemoteRes(watchId, resInfo);
                            resList.add(resInfo);
                        }
                    }
                    request.extras.put("list", resList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 本地保存的远程资源; fromId and count as in requestResList
     */
    public List<RemoteResInfo> getLocalResList(String watchId, RemoteResInfo.RemoteResCategory category,
                                               long fromId, int count) {
        return AppManager.getInstance().getSharedListModel().getRemoteResList(watchId, category, fromId, count);
    }

    /**
     * 录音的本地缓存文件路径; empty when it has not been downloaded
     */
    public String getCachePath(String watchId, RemoteResInfo resInfo) {
        RemoteResInfo saved = AppManager.getInstance().getSharedListModel().getRemoteRes(watchId,
                String.valueOf(resInfo.getResType()), String.valueOf(resInfo.getId()));
        String path = saved != null ? saved.getCacheFilePath() : resInfo.getCacheFilePath();
        return path == null ? "" : path;
    }

    /**
     * 保存录音的下载状态和缓存路径
     */
    public void saveRecord(String watchId, RemoteResInfo resInfo) {
        AppManager.getInstance().getSharedListModel().updateRemoteRes(watchId, resInfo);
    }

    /**
     * 设置未读数; type is a RemoteResInfo.REMOTE_RES_TYPE_* value
     */
    public void setUnreadCount(String watchId, int type, int count) {
        AppManager.getInstance().getSharedListModel().saveUnreadRemoteResCount(watchId, type, count);
    }

    private static int getResType(RemoteResInfo.RemoteResCategory category) {
        switch (category) {
            case REMOTE_CAMERA:
                return RemoteResInfo.REMOTE_RES_TYPE_REMOTE_CAMERA;
            case REMOTE_VOICE:
                return RemoteResInfo.REMOTE_RES_TYPE_REMOTE_VOICE;
            default:
                return RemoteResInfo.REMOTE_RES_TYPE_WATCH_ALBUM;
        }
    }
    /**
     * Fired when the remote operation state of a watch changes.
     */
    public rx.subjects.PublishSubject<Integer> remoteStatusSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's remote recordings change.
     */
    public rx.subjects.PublishSubject<Integer> remoteRecordSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's remote camera shots change.
     */
    public rx.subjects.PublishSubject<Integer> remoteShootSubject = rx.subjects.PublishSubject.create();

    /**
     * 未读数; type is a RemoteResInfo.REMOTE_RES_TYPE_* value
     */
    public int getUnreadCount(String watchId, int type) {
        return AppManager.getInstance().getSharedListModel().getUnreadRemoteResCount(watchId, type);
    }

    /**
     * The remote operations (camera, voice) per watch id, as the last push or request left them.
     */
    private HashMap<String, HashMap<RemoteOperationInfo.RemoteOperationType, RemoteOperationInfo.RemoteOperationState>> operationStates = new HashMap<>();

    /**
     * Sets the state of a watch's remote operation and fires remoteStatusSubject.
     */
    public void setOperationState(String watchId, RemoteOperationInfo.RemoteOperationType type,
                                  RemoteOperationInfo.RemoteOperationState state) {
        HashMap<RemoteOperationInfo.RemoteOperationType, RemoteOperationInfo.RemoteOperationState> states = operationStates.get(watchId);
        if (states == null) {
            states = new HashMap<>();
            operationStates.put(watchId, states);
        }
        states.put(type, state);
        remoteStatusSubject.onNext(0);
    }

    /**
     * Fired when the watch has uploaded a new album picture or video.
     */
    public rx.subjects.PublishSubject<Integer> newPictureSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> newVideoSubject = rx.subjects.PublishSubject.create();

    /**
     * The album sync progress per watch id, as the watch last pushed it.
     */
    private HashMap<String, RemoteResSyncStatusInfo> resSyncStatus = new HashMap<>();

    public void setResSyncStatus(String watchId, RemoteResSyncStatusInfo status) {
        resSyncStatus.put(watchId, status);
    }

    public void release() {
    }
}
