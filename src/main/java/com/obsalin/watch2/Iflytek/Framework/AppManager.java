/*
 * Holds one process-wide instance of each app model and manager, and sets up the shared services
 * they rely on. Callers get the single AppManager through getInstance, call init once with the
 * application context, and then fetch models through getters that each build their object on the
 * first call and return that same object afterwards. init configures the request client,
 * preferences, speech, analytics and the map SDK, then registers with exactly one push service
 * chosen by PushUtil. release tells the five models that have a release step to free their
 * resources, skipping any that were never created.
 */
package com.obsalin.watch2.Iflytek.Framework;

import ZallaTix.OurRequestManager.RequestClient;
import ZallaTix.OurRequestManager.RequestManager;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.hms.agent.HMSAgent;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PushUtil;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsModel;
import com.obsalin.watch2.Iflytek.Model.AfterSale.AfterSaleModel;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatModel;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.GrowthPlanModel;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardModel;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitModel;
import com.obsalin.watch2.Iflytek.Model.Map.MapModel;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgModel;
import com.obsalin.watch2.Iflytek.Model.monitor.CallToMonitorService;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteModel;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleManager;
import com.obsalin.watch2.Iflytek.Model.Shared.SharedModel;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.Model.Stat.StatModel;
import com.obsalin.watch2.Iflytek.Model.Study.StudyModel;
import com.obsalin.watch2.Iflytek.Model.User.UserModel;
import com.obsalin.watch2.Iflytek.Model.VideoChat.VideoChatTokenLoader;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigModel;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchDataModel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfoManager;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchFeatureConfig;
import com.obsalin.watch2.Iflytek.UI.Shared.Update.AppUpdater;
import com.obsalin.watch2.Iflytek.UI.VideoChat.VideoChatManager;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Module manager class <br/>
 * Register, release Module and get module instance
 *
 */
public class AppManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppManager appInstance;
    /**
     * Stays null until init runs, so init must come before getSharedListModel, which hands this
     * context to WatchDatabase, and before the Huawei push setup, which casts it.
     */
    private Context context=null;
    private RequestManager requestManager;
    private UserModel userModel=null;
    private SharedModel sharedModel;
    private ScheduleManager scheduleModel;
    private WatchConfigModel watchConfigModel;
    private ContactsModel contactsModel;
    private WatchInfoManager watchManagerModel;
    private StatModel statModel;
    private CallToMonitorService extraModel;
    private MsgModel msgModel;
    private MapModel mapModel;
    private ChatModel chatModel;
    private StudyModel studyModel;
    private HabitModel habitModel;
    private WatchDatabase sharedListModel;
    private WatchFeatureConfig watchSkinModel;
    private RemoteModel remoteModel;
    private GuardModel guardModel;
    private VideoChatManager videoChatPresenter;
    private VideoChatTokenLoader videoChatModel;
    private AppUpdater sharedView;
    private AfterSaleModel afterSaleModel;
    private GrowthPlanModel growthPlanModel;
    private WatchDataModel watchDataModel;

    /**
     * Builds the instance on first use; every later call returns that same object.
     */
    public static AppManager getInstance() {
        if (appInstance == null) {
            appInstance = new AppManager();
        }
        return appInstance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Order matters here: PreferenceUtil must be initialised before its stored base URL can be
     * read, and RequestClient must be initialised before its timeout, request limit and base URL
     * are set.
     */
    public void init(Context appContext) {

        // Save app-context and init base utility
        context = appContext;
        RequestClient.init(context);
        RequestClient.setTimeout(20000L);
        RequestClient.setMaxRequests(10);
        PreferenceUtil.init(context);
        // The request base URL comes from whatever value was last saved in preferences under
        // RequestClient's key, so a stored URL takes effect on the next init.
        RequestClient.setBaseUrl(PreferenceUtil.getString(RequestClient.PREF_KEY_BASE_URL, ""));
        // Init speech
        SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID");
        AnalyticsManager.getInstance().init(context);
        ZallaTix.Common.CommonUtil.init();
        // Init map
        SDKInitializer.initialize(appContext);
        // Map coordinates are handled in the GCJ-02 system, so positions passed to or read from
        // the map SDK must use that system.
        SDKInitializer.setCoordType(CoordType.GCJ02);

        // Register for push
        // According to various mobile phone types, choose a different push service
        if (PushUtil.isMiPush()) {
            // Xiaomi registration is asynchronous. Its outcome reaches
            // MiPushReceiver.processCommandResult, which saves the device id or retries.
            MiPushClient.registerPush(getInstance().getContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        } else if (PushUtil.isHuaweiPush()) {
            // HMSAgent needs an Application, so init must be given the application context or this
            // cast fails.
            HMSAgent.init((Application) getInstance().getContext());
        } else {
            // Fallback push service for devices that match neither vendor check; the heartbeat
            // settings below are applied right after it starts.
            PushManager.startWork(context, "YOUR_IFLYTEK_APP_ID");
            PushManager.setHeartRate(55000, 5, appContext);
            PushManager.setHeartbeatRetryTime(3);
            PushManager.setDefaultHeartBeat(false);
        }
    }

    /**
     * Only these five models are released. Their fields are not set back to null, so a later
     * getter returns the same released instance rather than a new one.
     */
    public void release() {
        if (watchManagerModel != null) {
            watchManagerModel.release();
        }

        if (msgModel != null) {
            msgModel.release();
        }

        if (chatModel != null) {
            chatModel.release();
        }

        if (remoteModel != null) {
            remoteModel.release();
        }

        if (afterSaleModel != null) {
            afterSaleModel.release();
        }
    }

    /**
     * Each getter below follows the same lazy pattern: the object is created on the first call and
     * cached in its field. Apart from getSharedListModel, no getter ever replaces an instance once
     * it exists.
     */
    public RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager();
        }
        return requestManager;
    }

    public UserModel getUserModel() {
        if (userModel == null) {
            userModel = new UserModel();
        }
        return userModel;
    }

    public SharedModel getSharedModel() {
        if (sharedModel == null) {
            sharedModel = new SharedModel();
        }
        return sharedModel;
    }

    public ScheduleManager getScheduleModel() {
        if (scheduleModel == null) {
            scheduleModel = new ScheduleManager();
        }
        return scheduleModel;
    }

    public WatchConfigModel getWatchConfigModel() {
        if (watchConfigModel == null) {
            watchConfigModel = new WatchConfigModel();
        }
        return watchConfigModel;
    }

    public ContactsModel getContactsModel() {
        if (contactsModel == null) {
            contactsModel = new ContactsModel();
        }
        return contactsModel;
    }

    public WatchInfoManager getWatchManagerModel() {
        if (watchManagerModel == null) {
            watchManagerModel = new WatchInfoManager();
        }
        return watchManagerModel;
    }

    public StatModel getStatModel() {
        if (statModel == null) {
            statModel = new StatModel();
        }
        return statModel;
    }

    public CallToMonitorService getExtraModel() {
        if (extraModel == null) {
            extraModel = new CallToMonitorService();
        }
        return extraModel;
    }

    public MsgModel getMsgModel() {
        if (msgModel == null) {
            msgModel = new MsgModel();
        }
        return msgModel;
    }

    public MapModel getMapModel() {
        if (mapModel == null) {
            mapModel = new MapModel();
        }
        return mapModel;
    }

    public ChatModel getChatModel() {
        if (chatModel == null) {
            chatModel = new ChatModel();
        }
        return chatModel;
    }

    public WatchDataModel getWatchDataModel() {
        if (watchDataModel == null) {
            watchDataModel = new WatchDataModel();
        }
        return watchDataModel;
    }

    public StudyModel getStudyModel() {
        if (studyModel == null) {
            studyModel = new StudyModel();
        }
        return studyModel;
    }

    public HabitModel getHabitModel() {
        if (habitModel == null) {
            habitModel = new HabitModel();
        }
        return habitModel;
    }

    /**
     * The database is tied to the current user: it is rebuilt whenever the cached one's name
     * differs from the user id. For example, after switching from user "A" to user "B", the first
     * call opens new WatchDatabase(context, "B"), and later calls reuse it while the id stays "B".
     * A null id builds a new instance on every call.
     */
    public WatchDatabase getSharedListModel() {
        String userId = getUserModel().getUser().getId();
        if (sharedListModel == null || userId == null || !userId.equals(sharedListModel.getDbName())) {
            sharedListModel = new WatchDatabase(context, userId);
        }
        return sharedListModel;
    }

    public WatchFeatureConfig getWatchSkinModel() {
        if (watchSkinModel == null) {
            watchSkinModel = new WatchFeatureConfig();
        }
        return watchSkinModel;
    }

    public RemoteModel getRemoteModel() {
        if (remoteModel == null) {
            remoteModel = new RemoteModel();
        }
        return remoteModel;
    }

    public GuardModel getGuardModel() {
        if (guardModel == null) {
            guardModel = new GuardModel();
        }
        return guardModel;
    }

    public VideoChatManager getVideoChatPresenter() {
        if (videoChatPresenter == null) {
            videoChatPresenter = new VideoChatManager();
        }
        return videoChatPresenter;
    }

    public VideoChatTokenLoader getVideoChatModel() {
        if (videoChatModel == null) {
            videoChatModel = new VideoChatTokenLoader();
        }
        return videoChatModel;
    }

    public AppUpdater getSharedView() {
        if (sharedView == null) {
            sharedView = new AppUpdater();
        }
        return sharedView;
    }

    public AfterSaleModel getAfterSaleModel() {
        if (afterSaleModel == null) {
            afterSaleModel = new AfterSaleModel();
        }
        return afterSaleModel;
    }

    public GrowthPlanModel getGrowthPlanModel() {
        if (growthPlanModel == null) {
            growthPlanModel = new GrowthPlanModel();
        }
        return growthPlanModel;
    }

}
