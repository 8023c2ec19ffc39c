/*
 * Keeps the signed-in user and the notice list, saves the user to preferences, and drives the
 * account calls to the user server. The constructor loads the saved user. Every setUser call
 * writes all fields back before replacing the in-memory user and emitting on userChanged. Each
 * request method fills in the caller's TokenRequest and adds a RequestStep that first calls the
 * inherited mapResponse and then, mostly on result code 10000, updates model state or fills
 * request.extras. It then enqueues the request. Listeners subscribe to userChanged, noticesChanged
 * or unreadChanged and read the getters, since every event carries only 0.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户模块
 */
public class UserModel extends ResultCodeMapper {
    /**
     * 用户信息变化事件
     */
    public rx.subjects.PublishSubject<Integer> userChanged = rx.subjects.PublishSubject.create();

    /**
     * 用户信息
     */
    private UserInfo user;

    /**
     * Returns a fresh copy, so changes made by the caller do not reach the stored user or
     * preferences. If the stored user is null, the copy has all fields null.
     */
    public UserInfo getUser() {
        return new UserInfo(user);
    }

    /**
     * Saves to preferences before assigning, so preferences already hold the new values when
     * userChanged fires. A null user skips the save but still becomes the stored user.
     */
    public void setUser(UserInfo user) {
        saveUser(user);
        this.user = user;
        userChanged.onNext(0);
    }

    /**
     * 通知变化事件
     */
    public rx.subjects.PublishSubject<Integer> noticesChanged = rx.subjects.PublishSubject.create();

    /**
     * 通知
     */
    private ArrayList<NoticeInfo> notices;

    /**
     * Exposes the same subject as the public noticesChanged field.
     */
    public rx.subjects.PublishSubject<Integer> getNoticesObservable() {
        return noticesChanged;
    }

    /**
     * Null until loadNotices succeeds or clearSession runs.
     */
    public ArrayList<NoticeInfo> getNotices() {
        return notices;
    }

    /**
     * Only loadNotices calls this. clearSession assigns the field directly and so fires no event.
     */
    private void setNotices(ArrayList<NoticeInfo> notices) {
        this.notices = notices;
        noticesChanged.onNext(0);
    }

    /**
     * 消息变化事件
     */
    public rx.subjects.PublishSubject<Integer> unreadChanged = rx.subjects.PublishSubject.create();

    /**
     * Stores the flag inside a one-key JSONObject whose key matches the shared attribute name,
     * then emits on unreadChanged.
     */
    public void setFeedbackUnread(boolean unread) {
        JSONObject milestoneList = new JSONObject();
        milestoneList.put("USER_SA_KEY_HAS_FEEDBACK_UNREAD_MSG", unread);

        AppManager.getInstance().getSharedListModel()
                .saveSharedAttribute("USER_SA_KEY_HAS_FEEDBACK_UNREAD_MSG", milestoneList);
        unreadChanged.onNext(0);
    }

    /**
     * A missing attribute reads as false, and getBooleanValue also yields false when the key is
     * absent.
     */
    public boolean hasFeedbackUnread() {
        JSONObject milestoneList = AppManager.getInstance()
                .getSharedListModel().getSharedAttribute("USER_SA_KEY_HAS_FEEDBACK_UNREAD_MSG");
        if (milestoneList == null)
            return false;
        return milestoneList.getBooleanValue("USER_SA_KEY_HAS_FEEDBACK_UNREAD_MSG");
    }

    /**
     * 清除会话
     */
    public void clearSession() {
        // Cancels every notification this app posted before the user data is wiped.
        NotificationManager notificationManage = (NotificationManager)
                AppManager.getInstance().getContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManage.cancelAll();

        // Blanks every field except phone, so the phone number stays in memory and in preferences
        // after the session ends. setUser then saves the blanks and notifies listeners.
        this.user.setId("");
        this.user.setName("");
        this.user.setHeadImage("");
        this.user.setToken("");
        this.user.setVideoClientId("");
        this.user.setVideoClientToken("");
        setUser(user);

        // Assigned directly rather than through setNotices, so noticesChanged does not fire here.
        notices = new ArrayList<>();

        // The app-wide release and the video-chat logout run last, after the local user data is
        // already cleared.
        AppManager.getInstance().release();
        AppManager.getInstance().getVideoChatPresenter().logout2();
    }

    /**
     * 使用密码登录，语言为zh_cn
     * @param request      请求
     * @param accountPhone 电话
     * @param pwd          登录密码
     * @param did          设备id
     * @param factoryType  厂商类型
     */
    public void loginWithPasswordDefaultLang(TokenRequest request,
                                    final String accountPhone, final String pwd,
                                    final String did, final String factoryType){
        loginWithPassword(request,accountPhone,pwd,did,factoryType,"zh_cn");
    }

    /**
     * Password login. langStr is sent as lan, and client_plat and phone_format are fixed at "1".
     */
    public void loginWithPassword(TokenRequest request,
                                  final String accountPhone, final String pwd,
                                  final String did, final String factoryType, final String langStr) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", accountPhone);
        params.put("pwd", pwd);
        params.put("did", did);
        params.put("factory_type", factoryType);
        params.put("client_plat", "1");
        params.put("lan", langStr);
        params.put("phone_format", "1");

        request.url = "https://tpwatch.openspeech.cn/user/login";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                // On 10000 the body carries userinfo and a watchs array, whose entries become
                // WatchInfo objects. A missing array gives an empty watch list.
                if (request.resultCode == 10000) {
                    JSONObject obj = JSONObject
                            .parseObject(request.responseBody);
                    JSONObject userInfo = obj.getJSONObject("userinfo");
                    UserInfo loginUser = new UserInfo(userInfo);

                    List<WatchInfo> watches = new ArrayList<>();
                    JSONArray _watchs = obj.getJSONArray("watchs");
                    if (_watchs != null && !_watchs.isEmpty())
                        for (int i = 0; i < _watchs.size(); i++)
                            watches.add(new WatchInfo(_watchs
                                    .getJSONObject(i)));

                    // Stores the user before replacing the watch list. loginWithSmsCode does these
                    // two steps in the opposite order.
                    setUser(loginUser);
                    AppManager.getInstance().getWatchManagerModel()
                            .updateWatchList(watches);
                    request.extras.put("userinfo", loginUser);
                }else if(request.resultCode == 10011){
                    JSONObject obj = JSONObject
                            .parseObject(request.responseBody);
                    int retrySeconds = obj.getIntValue("pwd_error_retry_seconds");
                    request.extras.put("pwd_error_retry_seconds", retrySeconds);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Registration sends smscode along with the profile. factory_type is fixed, and rejectWeakPwd
     * is sent as the string "true".
     */
    public void register(TokenRequest request, final String accountPhoneNum,
                         final String pwd, final String username,
                         final String imageUrl, final String smsCode) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", accountPhoneNum);
        params.put("pwd", pwd);
        params.put("username", username);
        params.put("headimageurl", imageUrl);
        // 验证码
        params.put("smscode", smsCode);
        params.put("factory_type", "obsalin");
        params.put("rejectWeakPwd", String.valueOf(true)); // 是否拒绝弱密码

        request.url = "https://tpwatch.openspeech.cn/user/regist";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    // The stored user is rebuilt from the values this request sent, not from the
                    // response. Phone, name and head image come from params, the token and video
                    // fields are blank, and id is never set, so it stays null.
                    UserInfo user = new UserInfo();
                    user.setPhone(request.params.get("phone"));
                    user.setName(request.params.get("username"));
                    user.setHeadImage(request.params.get("headimageurl"));
                    user.setToken("");
                    user.setVideoClientId("");
                    user.setVideoClientToken("");
                    setUser(user);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the current head image with the new name because the same editinfo call sets both
     * fields. A stored user must exist.
     */
    public void updateName(TokenRequest request, final String username) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("headimageurl", user.getHeadImage());

        request.url = "https://tpwatch.openspeech.cn/user/editinfo";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    // Changes the stored user in place, then setUser saves it and fires
                    // userChanged.
                    user.setName(request.params.get("username"));
                    setUser(user);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Counterpart of updateName: it sends the current name unchanged with the new head image
     * address.
     */
    public void updateHeadImage(TokenRequest request, final String fileName) {
        Map<String, String> params = new HashMap<>();
        params.put("username", user.getName());
        params.put("headimageurl", fileName);

        request.url = "https://tpwatch.openspeech.cn/user/editinfo";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    user.setHeadImage(request.params.get("headimageurl"));
                    setUser(user);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * clearSession runs once the call is done, whatever result code comes back, so local state is
     * cleared even if the server call fails.
     */
    public void logout(TokenRequest request) {
        request.url = "https://tpwatch.openspeech.cn/user/logout";
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.isDone()) {
                    clearSession();
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 注销账户
     * 19001: the account still has watches bound and stays. On 10000 the account is gone; the
     * caller clears the local session.
     */
    public void requestDestroyAccount(TokenRequest request) {
        request.url = "https://tpwatch.openspeech.cn/user/destroyaccount";
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends both passwords plus rejectWeakPwd as "true". The step only maps the result code and
     * leaves the stored user unchanged.
     */
    public void modifyPassword(TokenRequest request, final String oldPwd,
                               final String newPwd) {
        Map<String, String> params = new HashMap<>();
        params.put("oldpwd", oldPwd);
        params.put("newpwd", newPwd);
        params.put("rejectWeakPwd", String.valueOf(true)); // 是否拒绝弱密码
        request.url = "https://tpwatch.openspeech.cn/user/modifypwd";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 请求短信验证码
     * @param request       请求
     * @param accountPhone  手机号码
     * @param type          类型
     */
    public void requestSmsCode(TokenRequest request,
                               final String accountPhone, final String type) {
        // type is passed through as given, and factory_type is fixed. No model state changes on
        // any result.
        Map<String, String> params = new HashMap<>();
        params.put("phone", accountPhone);
        params.put("factory_type", "obsalin");
        params.put("type", type);

        request.url = "https://tpwatch.openspeech.cn/user/getmsmcode";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {

                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 重置密码
     * @param request     请求
     * @param phone       手机号码
     * @param smsCode     短信验证码
     * @param newPwd      新密码
     */
    public void resetPassword(TokenRequest request, String phone,
                              String smsCode, String newPwd) {

        // Only the result code is mapped, and the stored user is untouched.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("pwd", newPwd);
        params.put("rejectWeakPwd", String.valueOf(true)); // 是否拒绝弱密码

        request.url = "https://tpwatch.openspeech.cn/user/resetpwd";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loginWithSms(TokenRequest request, final String accountPhone,
                             final String varifyCode, final String did) {
        // Delegates with the language fixed at "zh_cn".
        loginWithSmsCode(request,accountPhone,varifyCode,did,"zh_cn");

    }

    /**
     * Same response handling as loginWithPassword, except that factory_type is fixed rather than
     * passed in and no retry-delay field is read.
     */
    public void loginWithSmsCode(TokenRequest request, final String accountPhone,
                             final String varifyCode, final String did, final String langStr) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", accountPhone);
        params.put("smscode", varifyCode);
        params.put("client_plat", "1");
        params.put("factory_type", "obsalin");
        params.put("did", did);
        params.put("lan", langStr);
        params.put("phone_format", "1");

        request.url = "https://tpwatch.openspeech.cn/user/smslogin";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    JSONObject obj = JSONObject
                            .parseObject(request.responseBody);
                    JSONObject userInfo = obj.getJSONObject("userinfo");
                    UserInfo loginUser = new UserInfo(userInfo);
                    List<WatchInfo> watches = new ArrayList<>();
                    JSONArray _watchs = obj.getJSONArray("watchs");
                    if (_watchs != null && !_watchs.isEmpty())
                        for (int i = 0; i < _watchs.size(); i++)
                            watches.add(new WatchInfo(_watchs
                                    .getJSONObject(i)));

                    // Here the watch list is replaced before the user is stored, the reverse of
                    // loginWithPassword.
                    AppManager.getInstance().getWatchManagerModel()
                            .updateWatchList(watches);
                    request.extras.put("userinfo", loginUser);
                    setUser(loginUser);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void updatePhone(TokenRequest request, String newPhoneNum,
                            String smsCode, String oldPwd) {
        Map<String, String> params = new HashMap<>();
        // The old phone comes from the stored user, so a user must be loaded. sync_contact_phone
        // is always sent as "true".
        params.put("phone_old", user.getPhone());
        params.put("phone_new", newPhoneNum);
        params.put("smscode", smsCode);
        params.put("oldpwd", oldPwd);

        params.put("sync_contact_phone", "true");

        request.url = "https://tpwatch.openspeech.cn/user/updatephone";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    // Takes the new number from this request's own params, not from the response.
                    user.setPhone(request.params.get("phone_new"));
                    setUser(user);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void uploadAvatar(TokenRequest request, byte[] imageBytes) {
        // Encodes without line breaks (NO_WRAP). Null bytes send an empty imgdata string.
        String strBase64 = imageBytes != null ? Base64.encodeToString(imageBytes,
                Base64.NO_WRAP) : "";

        request.url = "https://tpwatch.openspeech.cn/user/uploadimg";
        request.params = new HashMap<>();
        request.params.put("imgdata", strBase64);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    JSONObject obj = JSONObject
                            .parseObject(request.responseBody);
                    // The uploaded image's address goes to extras under "url". The stored user is
                    // not changed here.
                    String url = obj.getString("url");
                    request.extras.put("url", url);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the device id, and only the result code is mapped.
     */
    public void updateDid(TokenRequest request, String did) {
        request.url = "https://tpwatch.openspeech.cn/user/updatedid";
        request.params = new HashMap<>();
        request.params.put("did", did);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {

                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loadNotices(Context context, TokenRequest request) {
        request.url = "https://tpwatch.openspeech.cn/misc/GetNotice";
        request.params = new HashMap<>();
        // app_version is read through the shared model using the given context.
        request.params.put("app_version", AppManager.getInstance()
                .getSharedModel().getAppVersion(context));
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse((OurRequest) request);
                if (request.resultCode == 10000) {
                    try {
                        // Each notice's content field is itself a JSON string, so it is parsed a
                        // second time into a NoticeInfo.
                        JSONArray _notices = JSON.parseObject(
                                request.responseBody).getJSONArray("notices");
                        ArrayList<NoticeInfo> notices = new ArrayList<>();
                        // The raw cast lets the loop read elements as JSONObject. A non-object
                        // element, a missing notices array or unparsable content throws and is
                        // caught below, which leaves the old notices in place with no event.
                        for (JSONObject notice : (Iterable<JSONObject>) (Iterable) _notices) {
                            String content = notice.getString("content");
                            notices.add(new NoticeInfo(JSON
                                    .parseObject(content)));
                        }
                        setNotices(notices);
                    } catch (Exception ex) {
                        // Any exception while parsing turns a 10000 into 13, so callers see a
                        // failure code.
                        ex.printStackTrace();
                        // JSON解析失败
                        request.resultCode = 13;
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public UserModel() {
        // The model starts from whatever preferences hold, so the user is non-null right after
        // construction.
        user = readSavedUser();
    }

    /**
     * Each missing preference key reads as an empty string, so a first launch yields a user with
     * all seven fields empty.
     */
    private UserInfo readSavedUser() {
        UserInfo account = new UserInfo();
        account.setId(PreferenceUtil.getString("APP_SP_KEY_LOGIN_USER_ID", ""));
        account.setPhone(PreferenceUtil.getString(
                "APP_SP_KEY_LOGIN_USER_PHONE", ""));
        account.setName(PreferenceUtil.getString(
                "APP_SP_KEY_LOGIN_USER_NAME", ""));
        account.setHeadImage(PreferenceUtil.getString(
                "APP_SP_KEY_LOGIN_USER_HEADIMAGE", ""));
        account.setToken(PreferenceUtil.getString(
                "APP_SP_KEY_LOGIN_TOKEN", ""));
        account.setVideoClientId(PreferenceUtil.getString(
                "APP_SP_KEY_VIDEO_CLIENT_ID", ""));
        account.setVideoClientToken(PreferenceUtil.getString(
                "APP_SP_KEY_VIDEO_CLIENT_TOKEN", ""));
        return account;
    }

    /**
     * Writes the same seven keys that readSavedUser reads, so the two lists must change together.
     * A null user writes nothing.
     */
    private void saveUser(UserInfo user) {
        if (user == null)
            return;
        PreferenceUtil.putString(
                "APP_SP_KEY_LOGIN_USER_ID", user.getId());
        PreferenceUtil.putString(
                "APP_SP_KEY_LOGIN_USER_PHONE", user.getPhone());
        PreferenceUtil.putString(
                "APP_SP_KEY_LOGIN_USER_NAME", user.getName());
        PreferenceUtil.putString(
                "APP_SP_KEY_LOGIN_USER_HEADIMAGE", user.getHeadImage());
        PreferenceUtil.putString(
                "APP_SP_KEY_LOGIN_TOKEN", user.getToken());
        PreferenceUtil.putString(
                "APP_SP_KEY_VIDEO_CLIENT_ID", user.getVideoClientId());
        PreferenceUtil.putString(
                "APP_SP_KEY_VIDEO_CLIENT_TOKEN", user.getVideoClientToken());
    }
}
