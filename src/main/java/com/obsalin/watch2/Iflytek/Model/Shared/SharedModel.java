package com.obsalin.watch2.Iflytek.Model.Shared;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchAdminInfo;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Shared area's model, created by AppManager.
 */
public class SharedModel extends ResultCodeMapper {
    private final List<WatchProtoTypeInfo> protoTypeList = new ArrayList<>();

    /**
     * 最新app版本, from the start-up config; null until it came.
     */
    private AppVersionInfo appVersionInfo;

    public AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

    /**
     * 本地app版本号
     */
    public int getLocalVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The hardware prototypes of the watches that have one; a watch not in the list counts as
     * not prototype 1 (see WatchConfigModel). The live list, never null.
     */
    public List<WatchProtoTypeInfo> getProtoTypeList() {
        return protoTypeList;
    }

    /**
     * Result of the start-up config request: 0 when requestConfig finished with 10000, otherwise
     * its result code. The home screen checks for an app update on 0.
     */
    public rx.subjects.PublishSubject<Integer> loginResult = rx.subjects.PublishSubject.create();

    /**
     * Fired when the start-up config says this app version may no longer be used.
     */
    public rx.subjects.PublishSubject<Integer> alertSubject = rx.subjects.PublishSubject.create();

    /**
     * 获取app启动配置
     *
     * @param request 请求参数对象
     */
    public void requestConfig(final TokenRequest request) {
        request.url = "https://api.example/misc/getappconfig";
        request.params.put("platform", "android");
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (!request.isDone()) {
                    return;
                }
                if (request.resultCode == 10000) {
                    // "upgrade_alert" 1: this app version is no longer served.
                    JSONObject response = JSON.parseObject(request.responseBody);
                    if (response.getIntValue("upgrade_alert") == 1) {
                        alertSubject.onNext(0);
                    }
                    // The newest app version, which AppUpdater offers.
                    JSONObject version = response.getJSONObject("app_version");
                    if (version != null) {
                        appVersionInfo = new AppVersionInfo(version);
                        versionObservable.onNext(1);
                    }
                    loginResult.onNext(0);
                } else {
                    loginResult.onNext(request.resultCode);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取app设置
     * The only setting kept is the timeout of the slow watch round-trips, which the models read
     * from APP_SP_KEY_NETWORK_TIMEOUT.
     *
     * @param request 请求参数对象
     * @param context 用于取得app包名
     */
    public void requestAppSettings(final TokenRequest request, Context context) {
        request.url = "https://api.example/misc/getappsettings";
        request.params.put("package_name", context.getPackageName());
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    // Milliseconds; a missing or non-positive value keeps the stored one.
                    long networkTimeout = JSON.parseObject(request.responseBody)
                            .getLongValue("network_timeout");
                    if (networkTimeout > 0) {
                        PreferenceUtil.putLong("APP_SP_KEY_NETWORK_TIMEOUT", networkTimeout);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取app消息（意见反馈的回复等）
     * The count of unread ones sets the user's feedback-unread flag.
     *
     * @param request 请求参数对象
     * @param start   起始位置
     */
    public void requestAppMessages(final TokenRequest request, int start) {
        request.url = "https://api.example/misc/getappmessages";
        request.params.put("start", String.valueOf(start));
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    int unread = response.getIntValue("unread");
                    AppManager.getInstance().getUserModel().setFeedbackUnread(unread > 0);
                    request.extras.put("unread", unread);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取手表未读状态
     * Each entry of "list" is one watch's unread count of one kind: type 3 is remote records, the
     * other types (1 remote camera, 2 and 4 album) are picture counts. The counts are stored in
     * WatchDatabase, and its unreadSubject fires once after them.
     *
     * @param request 请求参数对象
     */
    public void requestUnreadState(final TokenRequest request) {
        request.url = "https://api.example/misc/getunreadstate";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONArray list = JSON.parseObject(request.responseBody).getJSONArray("list");
                    WatchDatabase database = AppManager.getInstance().getSharedListModel();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            String watchId = item.getString("watchid");
                            int type = item.getIntValue("type");
                            int count = item.getIntValue("count");
                            if (type == 3) {
                                database.saveUnreadRemoteResCount(watchId, type, count);
                            } else {
                                database.saveUnreadPictureCount(watchId, type, count);
                            }
                        }
                    }
                    database.unreadSubject.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 上报当前网络为IPv6
     *
     * @param request 请求参数对象
     */
    public void reportIpv6(final TokenRequest request) {
        request.url = "https://api.example/misc/reportipv6";
        request.params.put("network", "ipv6");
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
     * How far the server's clock is ahead of the phone's, from the last watch list.
     */
    private long serverTimeOffset;

    public void setServerTime(long serverTimeMillis) {
        serverTimeOffset = serverTimeMillis - System.currentTimeMillis();
        serverTimeChanged.onNext(0);
    }

    /**
     * Fired after the server time was set.
     */
    public rx.subjects.PublishSubject<Integer> serverTimeChanged = rx.subjects.PublishSubject.create();

    /**
     * 获取服务器时间
     * {"result":10000,"server_time":seconds} sets the server clock.
     *
     * @param request 请求参数对象
     */
    public void requestServerTime(final TokenRequest request) {
        request.url = "https://api.example/misc/getservertime";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.isDone() && request.resultCode == 10000) {
                    setServerTime(DateUtil.convertTime(JSON.parseObject(request.responseBody).getLongValue("server_time")));
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Load state of a web page in the H5 screens.
     */
    public enum UrlLoadState {
        READY,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * 获取行政区
     * The after-sale service answers {"errorCode":"0","errorMsg":"","data":{code, name, children}}:
     * the region asked for (the nation for a null parent) with the regions directly below it.
     * 10 with extras "district" (null when the service has no such region), or 19 with the
     * service's errorCode and errorMsg in extras.
     *
     * @param request 请求参数对象
     * @param parent  the region whose children are wanted; null for the top
     */
    public void requestDistrict(final TokenRequest request, District parent) {
        request.url = "https://aftersale.example/aftersale/getdistrict";
        request.params.put("code", parent == null ? "" : parent.getCode());
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponseFixed(request);
                if (request.resultCode == 10) {
                    mapServiceAnswer(request, 19, response -> {
                        JSONObject data = response.getJSONObject("data");
                        request.extras.put("district", data == null ? null : new District(data));
                    });
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The current time by the server's clock, in ms.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * 获取app版本名
     */
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The logged-in user's token, as file download URLs carry it; "" when nobody is logged in.
     */
    public String getToken() {
        String token = AppManager.getInstance().getUserModel().getUser().getToken();
        return token == null ? "" : token;
    }

    /**
     * 获取绑定请求
     * Extras "is_have_unhandled_bind_request" (Boolean): some request in "list" still waits for
     * the admin (bind_state 0).
     *
     * @param request 请求参数对象
     */
    public void fetchBindRequests(final TokenRequest request) {
        request.url = "https://api.service.example/watch/getbindrequests";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    boolean unhandled = false;
                    JSONArray list = JSON.parseObject(request.responseBody).getJSONArray("list");
                    List<BindRequestInfo> bindRequests = new ArrayList<>();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.getJSONObject(i).getIntValue("bind_state") == 0) {
                                unhandled = true;
                            }
                            bindRequests.add(new BindRequestInfo(list.getJSONObject(i)));
                        }
                    }
                    AppManager.getInstance().getMsgModel().saveBindRequestList(bindRequests);
                    request.extras.put("is_have_unhandled_bind_request", unhandled);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The admin of the current watch as last fetched by requestWatchAdminInfo (or stored when the
     * admin role was handed over); null when none is stored.
     */
    public WatchAdminInfo getWatchAdminInfo() {
        return getAdminInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    /** The admin of the given watch as last fetched by requestAdminInfo; null when none is stored. */
    public WatchAdminInfo getAdminInfo(String watchId) {
        String json = PreferenceUtil.getString("USER_SA_KEY_WATCH_ADMIN_INFO_" + watchId, "");
        if (json == null || json.isEmpty()) {
            return null;
        }
        return new WatchAdminInfo(JSON.parseObject(json));
    }

    /**
     * 获取当前手表的管理员信息: stored per watch on success, read back by getWatchAdminInfo.
     *
     * @param request 请求参数对象
     */
    public void requestWatchAdminInfo(final TokenRequest request) {
        requestAdminInfo(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    /** The admin of the given watch: stored per watch on success, read back by getAdminInfo. */
    public void requestAdminInfo(final TokenRequest request, final String watchId) {
        request.url = "https://api.example/watch/getwatchadmin";
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject admin = JSON.parseObject(request.responseBody).getJSONObject("admin");
                    if (admin != null) {
                        PreferenceUtil.putString("USER_SA_KEY_WATCH_ADMIN_INFO_" + watchId,
                                new WatchAdminInfo(admin).toJSONString());
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * A folder of the app's own files, made if it is missing, e.g. "Temp" or "voice/<watchId>".
     */
    public File getDirectory(Context context, String name) {
        File directory = new File(context.getFilesDir(), name);
        directory.mkdirs();
        return directory;
    }

    public rx.subjects.PublishSubject<Integer> versionObservable = rx.subjects.PublishSubject.create();

    public String getVersionCodeText(Context context) {
        return String.valueOf(getLocalVersionCode(context));
    }

    public String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public void sendRequest(Context context, final TokenRequest request, String content) {
        request.url = "https://api.example/misc/feedback";
        request.params.put("content", content);
        request.params.put("app_version", getAppVersion(context));
        request.params.put("phone_model", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public String getCacheSize(Context context) {
        long size = folderSize(context.getCacheDir());
        File external = context.getExternalCacheDir();
        if (external != null) {
            size += folderSize(external);
        }
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(java.util.Locale.US, "%.1fKB", size / 1024.0);
        }
        return String.format(java.util.Locale.US, "%.1fMB", size / (1024.0 * 1024.0));
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }
}
