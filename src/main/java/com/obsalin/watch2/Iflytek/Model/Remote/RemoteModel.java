package com.obsalin.watch2.Iflytek.Model.Remote;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        if (type == RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA) {
            cameraOperationSubject.onNext(0);
        }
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
        syncStatusSubject.onNext(0);
    }

    // ---- watch album and remote camera ----

    public enum DOWNLOAD_RES_TYPE {
        Picture,
        Video,
        VideoThumbnailPicture
    }

    /**
     * The download of each file url, the last one started; its first step is the RemoteTaskGroup
     * whose tasks the screens add.
     */
    public HashMap<String, TokenRequest> pendingRequests = new HashMap<>();

    /**
     * Fired when a watch's remote camera operation changes (see getRemoteOperation).
     */
    public rx.subjects.PublishSubject<Integer> cameraOperationSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's stored album resources changed.
     */
    public rx.subjects.PublishSubject<Integer> resChangedSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when the album should be fetched again from the server.
     */
    public rx.subjects.PublishSubject<Integer> resRefreshSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's album sync status changed (setResSyncStatus).
     */
    public rx.subjects.PublishSubject<Integer> syncStatusSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired on each state change of a sync command request (getSyncCommandRequest).
     */
    public rx.subjects.PublishSubject<Integer> syncCommandSubject = rx.subjects.PublishSubject.create();

    /**
     * The result code and the watch's extra code of the last refused shoot request, per watch id.
     */
    private HashMap<String, int[]> shootFailCodes = new HashMap<>();
    /**
     * The last sync command request per watch id.
     */
    private HashMap<String, TokenRequest> syncCommandRequests = new HashMap<>();

    /**
     * The state of a watch's remote operation; SUCCESS when nothing is pending.
     */
    public RemoteOperationInfo getRemoteOperation(String watchId, RemoteOperationInfo.RemoteOperationType type) {
        RemoteOperationInfo.RemoteOperationState state = null;
        HashMap<RemoteOperationInfo.RemoteOperationType, RemoteOperationInfo.RemoteOperationState> states = operationStates.get(watchId);
        if (states != null) {
            state = states.get(type);
        }
        if (state == null) {
            state = RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_SUCCESS;
        }
        int[] codes = shootFailCodes.get(watchId);
        return new RemoteOperationInfo(state, codes == null ? 0 : codes[0], codes == null ? 0 : codes[1]);
    }

    public void setRemoteOperationState(String watchId, RemoteOperationInfo.RemoteOperationType type,
                                        RemoteOperationInfo.RemoteOperationState state) {
        setOperationState(watchId, type, state);
    }

    /**
     * 请求手表拍照; direction is the index of the chosen camera target. While the request runs the
     * camera state is GETTING, then WAITING for the photo, or REQUEST_SHOOT_FAIL with the codes.
     */
    public void requestRemoteShoot(final TokenRequest request, final String watchId, int direction) {
        request.url = "https://api.service.example/remote/shoot";
        request.params.put("watchid", watchId);
        request.params.put("direction", String.valueOf(direction));
        request.method = OurRequest.ResRequestMethod.Post;
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                RemoteOperationInfo.RemoteOperationType camera = RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA;
                if (request.state == OurRequest.ResRequestState.Getting) {
                    setOperationState(watchId, camera, RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_GETTING);
                    return;
                }
                mapResponse(request);
                if (request.resultCode == 10000) {
                    setOperationState(watchId, camera, RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_WAITING);
                } else {
                    int extraCode = 0;
                    try {
                        JSONObject response = JSON.parseObject(request.responseBody);
                        String pushResult = response.getString("push_result_data");
                        if (pushResult != null) {
                            extraCode = JSON.parseObject(pushResult).getIntValue("extra_code");
                        }
                    } catch (Exception e) {
                        extraCode = 0;
                    }
                    shootFailCodes.put(watchId, new int[]{request.resultCode, extraCode});
                    setOperationState(watchId, camera, RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_REQUEST_SHOOT_FAIL);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 清除未读提醒; type 1 remote camera, 2 album pictures, 4 album videos
     */
    public void clearNotice(String watchId, int type) {
        AppManager.getInstance().getSharedListModel().resetUnreadPictureCount(watchId, type);
        AppManager.getInstance().getSharedListModel().resetUnreadRemoteResCount(watchId, type);
    }

    /**
     * The largest stored resource id of the category, -2 when none is stored.
     */
    public long getNewestResId(String watchId, RemoteResInfo.RemoteResCategory category) {
        long id = AppManager.getInstance().getSharedListModel().getMaxRemoteResId(watchId, category);
        return id == 0 ? -2L : id;
    }

    /**
     * The smallest stored resource id of the category, -2 when none is stored.
     */
    public long getOldestResId(String watchId, RemoteResInfo.RemoteResCategory category) {
        long id = AppManager.getInstance().getSharedListModel().getMinRemoteResId(watchId, category);
        return id == 0 ? -2L : id;
    }

    /**
     * The stored resource, or a bare one with its id and type when it is not stored.
     */
    public RemoteResInfo getResInfo(String watchId, int type, long id) {
        RemoteResInfo resInfo = AppManager.getInstance().getSharedListModel().getRemoteRes(watchId,
                String.valueOf(type), String.valueOf(id));
        if (resInfo == null) {
            resInfo = new RemoteResInfo();
            resInfo.setResType(type);
            resInfo.setId(id);
        }
        return resInfo;
    }

    /**
     * The downloaded file of the resource; empty when it is not downloaded.
     */
    public String getResCachePath(String watchId, RemoteResInfo resInfo) {
        String path = getResInfo(watchId, resInfo.getResType(), resInfo.getId()).getCacheFilePath();
        return path != null && !path.isEmpty() && new File(path).isFile() ? path : "";
    }

    /**
     * The downloaded thumbnail of a video; empty when it is not downloaded.
     */
    public String getResThumbnailPath(String watchId, RemoteResInfo resInfo) {
        String path = getResInfo(watchId, resInfo.getResType(), resInfo.getId()).getThumbnailFilePath();
        return path != null && !path.isEmpty() && new File(path).isFile() ? path : "";
    }

    /**
     * Downloads a resource's file (or a video's thumbnail) into the app's files, keeps the request
     * in pendingRequests under its url and runs the task on each state change. resultCode 10 is a
     * finished download.
     */
    public void downloadResource(Context context, String watchId, RemoteResInfo resInfo,
                                 DOWNLOAD_RES_TYPE type, RemoteTask task) {
        RemoteTaskGroup group = new RemoteTaskGroup() {
            @Override
            public void execute() {
                runAll();
            }
        };
        if (task != null) {
            group.addTask(task);
        }
        startDownload(context.getApplicationContext(), watchId, resInfo, type, group);
    }

    private void startDownload(final Context context, final String watchId, final RemoteResInfo resInfo,
                               final DOWNLOAD_RES_TYPE type, final RemoteTaskGroup group) {
        final boolean thumbnail = type == DOWNLOAD_RES_TYPE.VideoThumbnailPicture;
        final String url = thumbnail ? resInfo.getThumbnailFileDownloadUrl() : resInfo.getDownloadFileUrl();
        File directory = AppManager.getInstance().getSharedModel().getDirectory(context, "remote/" + watchId);
        final File file = new File(directory, resInfo.getResType() + "_" + resInfo.getId() + (thumbnail ? "_thumb" : ""));
        final TokenRequest request = new TokenRequest();
        request.url = url;
        request.params = new HashMap<>();
        request.params.put("download_file_path", file.getAbsolutePath());
        request.method = OurRequest.ResRequestMethod.Download;
        request.timeoutMillis = 60 * 1000;
        // the group first: it runs last, after the step below has read the result
        request.steps.add(group);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponseFixed(request);
                RemoteResInfo saved = AppManager.getInstance().getSharedListModel().getRemoteRes(watchId,
                        String.valueOf(resInfo.getResType()), String.valueOf(resInfo.getId()));
                if (!request.isDone()) {
                    if (saved != null && !thumbnail && request.progress == 0) {
                        saved.setDownloadState(RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_DOWNLOADING);
                        AppManager.getInstance().getSharedListModel().updateRemoteRes(watchId, saved);
                    }
                    return;
                }
                if (request.resultCode != 10) {
                    file.delete();
                }
                if (saved == null) {
                    return;
                }
                if (thumbnail) {
                    saved.setThumbnailFilePath(request.resultCode == 10 ? file.getAbsolutePath() : "");
                } else if (request.resultCode == 10) {
                    saved.setCacheFilePath(file.getAbsolutePath());
                    saved.setDownloadState(RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_SUCCESS);
                } else {
                    saved.setDownloadState(request.resultCode == 22
                            ? RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_CANCELED
                            : RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_FAILED);
                }
                AppManager.getInstance().getSharedListModel().updateRemoteRes(watchId, saved);
            }
        });
        pendingRequests.put(url, request);
        retries.put(request, new Runnable() {
            @Override
            public void run() {
                startDownload(context, watchId, resInfo, type, group);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * How to start each download again, by its request.
     */
    private java.util.WeakHashMap<TokenRequest, Runnable> retries = new java.util.WeakHashMap<>();

    /**
     * Stops a running download and starts it again; its tasks follow the new request.
     */
    public void retryRequest(TokenRequest request) {
        Runnable retry = retries.remove(request);
        AppManager.getInstance().getRequestManager().cancel(request);
        if (retry != null) {
            retry.run();
        }
    }

    /**
     * 删除手表上的资源; the stored ones are marked deleted when the server has removed them.
     */
    public void requestDeleteRes(final TokenRequest request, final String watchId, final List<Long> ids) {
        StringBuilder idList = new StringBuilder();
        for (Long id : ids) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(id);
        }
        request.url = "https://api.service.example/remote/deleteres";
        request.params.put("watchid", watchId);
        request.params.put("ids", idList.toString());
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    for (Long id : ids) {
                        for (int type : new int[]{RemoteResInfo.REMOTE_RES_TYPE_REMOTE_CAMERA,
                                RemoteResInfo.REMOTE_RES_TYPE_WATCH_ALBUM, RemoteResInfo.REMOTE_RES_TYPE_WATCH_VIDEO}) {
                            deleteLocalRes(watchId, type, id);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void deleteResources(TokenRequest request, String watchId, List<Long> ids) {
        requestDeleteRes(request, watchId, ids);
    }

    /**
     * Marks a stored resource deleted, so it is listed no more and not stored again.
     */
    public void deleteLocalRes(String watchId, int type, long id) {
        AppManager.getInstance().getSharedListModel().markRemoteResDeleted(watchId, String.valueOf(id), String.valueOf(type));
    }

    /**
     * The preview has deleted this resource: the stored list moves past it.
     */
    public void setSyncCursor(String watchId, int type, long id) {
        deleteLocalRes(watchId, type, id);
    }

    /**
     * Copies the downloaded file into the phone's gallery (DCIM/albumName); false when it is not
     * downloaded or cannot be copied.
     */
    public boolean saveResToAlbum(String watchId, RemoteResInfo resInfo, String albumName) {
        String path = getResCachePath(watchId, resInfo);
        if (path.isEmpty()) {
            return false;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), albumName);
        directory.mkdirs();
        String extension = resInfo.getResType() == RemoteResInfo.REMOTE_RES_TYPE_WATCH_VIDEO ? ".mp4" : ".jpg";
        File target = new File(directory, watchId + "_" + resInfo.getId() + extension);
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        Context context = AppManager.getInstance().getContext();
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
        }
        return true;
    }

    public boolean saveResToLocal(String watchId, RemoteResInfo resInfo, String albumName) {
        return saveResToAlbum(watchId, resInfo, albumName);
    }

    /**
     * 请求手表相册的同步状态; stored by setResSyncStatus.
     */
    public void requestSyncStatus(final TokenRequest request, final String watchId) {
        request.url = "https://api.service.example/remote/getsyncstatus";
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    RemoteResSyncStatusInfo status = new RemoteResSyncStatusInfo();
                    status.setUploadStatus(response.getIntValue("device_flow"));
                    status.setFinishedExtraCode(response.getIntValue("device_confirm_result"));
                    status.setRecordTime(response.getLongValue("record_time"));
                    setResSyncStatus(watchId, status);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public RemoteResSyncStatusInfo getSyncStatus(String watchId) {
        return resSyncStatus.get(watchId);
    }

    /**
     * Sends the watch a sync command: 1 continue, 2 upload anyway, 3 pause. syncCommandSubject
     * fires on each state change of the request; the status is asked again when it succeeded.
     */
    public void sendSyncCommand(final String watchId, int type) {
        final TokenRequest request = new TokenRequest();
        request.url = "https://api.service.example/remote/synccommand";
        request.params.put("watchid", watchId);
        request.params.put("operate_type", String.valueOf(type));
        request.method = OurRequest.ResRequestMethod.Post;
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                syncCommandSubject.onNext(0);
                if (request.isDone() && request.resultCode == 10000) {
                    requestSyncStatus(new TokenRequest(), watchId);
                }
            }
        });
        syncCommandRequests.put(watchId, request);
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public TokenRequest getSyncCommandRequest(String watchId) {
        return syncCommandRequests.get(watchId);
    }

    public void release() {
        pendingRequests.clear();
        shootFailCodes.clear();
        syncCommandRequests.clear();
    }
}
