/*
 * Runs the app's home screen: a four-page pager with a tab bar, a top bar that shows the current
 * watch, and the dialogs that come up at startup. onCreate lays out the views, subscribes to model
 * subjects under this activity's toString() key, and sends the first config, notice, login and
 * unread requests; onDestroy clears those subscriptions and any pending login retries. The watch's
 * feature entries come from buildFunctionList, which reads skin-model flags: the first three go to
 * the home page and the rest, after a fixed message-notification entry, go to the mine page. Tab
 * badges and the watch-switch dot add up unread counts from the shared-list, message, growth-plan,
 * user and after-sale models for those same entries. IM and video-chat login are driven by
 * loginIm, which uses busy flags and Handler retries.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Helper.FileLogger;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PushUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.util.VersionComparator;
import com.obsalin.watch2.Iflytek.Model.AfterSale.RepairOrderInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.User.NoticeInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.HomeH5Info;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.UseTipsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchMenuFunctionInfo;
import com.obsalin.watch2.Iflytek.UI.Album.AlbumDetailActivity;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Call.CallMonitorActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.ChatActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupListFragment;
import com.obsalin.watch2.Iflytek.UI.Contacts.ContactsActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CustomViewPager;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.GrowthPlan.GrowthAndRewardActivity;
import com.obsalin.watch2.Iflytek.UI.GrowthPlan.RewardExchangeReviewActivity;
import com.obsalin.watch2.Iflytek.UI.Guard.GuardActivity;
import com.obsalin.watch2.Iflytek.UI.Map.ElectronicFenceActivity;
import com.obsalin.watch2.Iflytek.UI.Map.TrackActivity;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationActivity;
import com.obsalin.watch2.Iflytek.UI.Remote.RemoteControlActivity;
import com.obsalin.watch2.Iflytek.UI.Remote.RemoteRecordActivity;
import com.obsalin.watch2.Iflytek.UI.Schedule.ScheduleActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.HeadImageItem;
import com.obsalin.watch2.Iflytek.UI.Stat.StatActivity;
import com.obsalin.watch2.Iflytek.UI.Study.RememberWordsH5Activity;
import com.obsalin.watch2.Iflytek.UI.VideoChat.VideoChatManager;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.AppStoreH5Activity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.ClassTimeActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.MessageWhitelistActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.SetWifiActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.TimingSwitchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchLocationSettingActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchMenuSetActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.AboutWatchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.UseTipsActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;
import rx.functions.Action1;

public class MainActivity extends BaseActivity {
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private RoundImageView avatarView;
    private TextView nameView;
    private TextView offlineView;
    private ImageView batteryView;
    private ImageView switchDot;

    private RelativeLayout deviceInfoLayout;
    private RelativeLayout actionLayout;

    /**
     * Created once in initViews and reused. onClickRlCurrentDevice removes it from the fragment
     * manager before showing it again, so the same instance is never added twice.
     */
    private WatchSwitchDialog currentDeviceFragment;
    private LinearLayout topBar;

    /**
     * Becomes true on the first watch-list emission, whether or not a watch exists. The
     * missing-phone bind check therefore runs at most once per activity instance.
     */
    private boolean hasLoadedWatch = false;
    /**
     * Set only after the agreement dialog has been shown. Later calls from appConfigSubject then
     * return at once instead of stacking a second dialog.
     */
    private boolean agreementShown = false;

    /**
     * Five icons indexed by battery level. refreshWatchInfo and refreshBattery clamp the level
     * into 0..4 first: a level of 7 shows index 4, and a level of -2 shows index 0.
     */
    protected static final int[] batteryIcons={
            R.drawable.battery_level_0, R.drawable.battery_level_1, R.drawable.battery_level_2,
            R.drawable.battery_level_3, R.drawable.battery_level_4
    };

    /**
     * Stops a second loginSignaling request from starting while one is outstanding. It is cleared
     * in the request step once isDone reports true.
     */
    private boolean imLoginBusy = false;
    /**
     * Stops overlapping login2 calls. Each of the three login callbacks clears it, so a new
     * attempt can start after any outcome.
     */
    private boolean videoLoginBusy = false;
    private LoadingDialog loadingDialog;
    /**
     * Runs the delayed login retries. onDestroy removes both retry runnables from it, so neither
     * fires after the activity is gone.
     */
    private Handler handler = new Handler();
    /**
     * Kept as a field so the same instance that postDelayed scheduled can later be cancelled with
     * removeCallbacks, after a successful login or in onDestroy.
     */
    private Runnable retryVideoLoginTask = new Runnable() {
        @Override
        public void run() {
            loginVideoChat();
        }
    };
    /**
     * Scheduled 60000 ms after a signaling token request ends with a result code other than 10000
     * or 10002. The next loginSignaling clears it once its own request is done.
     */
    private Runnable retryImLoginTask = new Runnable() {
        @Override
        public void run() {
            loginSignaling();
        }
    };

    /**
     * The order matters: the notification intent is handled before the layout, views and
     * subscriptions must exist before any request can fire a subject, and the startup dialogs come
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the window background cleared, only the layout's own views paint behind the
        // content.
        getWindow().setBackgroundDrawable(null);

        // Reads the notification type extra from the launching intent and may start the matching
        // screen on top. MainActivity still finishes its own setup underneath it.
        handleNotificationIntent();
        setContentView(R.layout.main_activity);

        // Must follow setContentView, because initViews looks up views by id and also registers
        // every model subscription this activity uses.
        initViews();

        // Posted so it runs on a later pass of the main looper, after onCreate returns. The set
        // removes duplicate product types, so watches of types A, A and B trigger two config
        // requests, not three.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<WatchInfo> watchList = AppManager.getInstance()
                        .getWatchManagerModel().getWatchList();
                if(watchList != null) {
                    Set<String> productTypeSet = new HashSet<>();
                    for(WatchInfo watch : watchList) {
                        String productType = watch.getProductType();
                        productTypeSet.add(productType);
                    }

                    for(String productType : productTypeSet) {
                        AppManager.getInstance().getWatchSkinModel().requestProductConfig(
                                MainActivity.this, productType);
                    }
                }
            }
        });

        // The notice load (with fetchNotices as fallback), then the current watch's state, then a
        // forced IM/video login check, even if the IM client already reports being logged in.
        requestAppConfig();
        requestWatchConfig();
        loginIm(true);

        // Usage tips open only for an admin of the current watch, only when the watch model says
        // tips are still needed for that id, and only when the skin enables them.
        WatchInfo activeWatch = AppManager.getInstance()
                .getWatchManagerModel().getCurrentWatch();
        if(activeWatch != null && activeWatch.isAdmin()) {
            if(AppManager.getInstance().getWatchManagerModel().needWatchUseTips(
                    activeWatch.getId())) {
                UseTipsInfo useTipsInfo = AppManager.getInstance()
                        .getWatchSkinModel().getUseTipsInfo(this);
                if(useTipsInfo != null && useTipsInfo.isEnable()) {
                    Intent intent = new Intent(this, UseTipsActivity.class);
                    intent.putExtra("INTENT_KEY_URL", useTipsInfo.getImageUrl());
                    intent.putExtra("INTENT_KEY_WATCH_ID", activeWatch.getId());
                    startActivity(intent);
                }
            }
        }

        // These TokenRequests have no steps, so nothing here reacts to the results; the models
        // keep whatever comes back.
        AppManager.getInstance().getAfterSaleModel().requestRepairOrders(
                new TokenRequest());
        AppManager.getInstance().getSharedModel().requestConfig(new TokenRequest());

        // The HMSAgent connect and push-token calls run only when PushUtil enables them. A
        // non-zero code is written to the file log in addition to logcat.
        if(PushUtil.isHmsEnabled()) {
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    Log.d("HWPush", "connect: " + rst);
                    if(rst != 0) {
                        FileLogger.log("HWPush", "connect rst:" + rst);
                    }
                }
            });
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rtnCode) {
                    Log.d("HWPush", "getToken: " + rtnCode);
                    if(rtnCode != 0) {
                        FileLogger.log("HWPush", "getToken rst:" + rtnCode);
                    }
                }
            });
        }

        // The skin may not have the agreement versions yet. appConfigSubject calls this again when
        // they arrive.
        showAgreementDialog();
        // When this fetch completes, the appConfigSubject subscription calls showAgreementDialog
        // again with the newer agreement versions.
        AppManager.getInstance().getWatchSkinModel().fetchAppConfig(
                new TokenRequest(), this);
        AppManager.getInstance().getSharedModel().requestAppSettings(new TokenRequest(), this);
        // The IPv6 address check runs only when the skin model enables it. It may report to the
        // server and show a warning.
        if(AppManager.getInstance().getWatchSkinModel().isIpv6CheckEnabled()) {
            checkLocalNetwork();
        }
        // Both run here for the startup watch, and again from the current-watch-changed
        // subscription when the user switches watches.
        checkContactsUpgrade();
        requestMsgNotifications();
    }

    /**
     * Refreshes the header, starts watch polling (stopped again in onStop) and passes false to the
     * update check. The login-result subscription passes true instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshWatchInfo();
        AppManager.getInstance().getWatchManagerModel().startPolling();
        // Calls the page hook when the pager reports a current item. In this class the hook is
        // empty.
        if(viewPager.getCurrentItem() != -1) {
            onPageResumed();
        }

        AppManager.getInstance().getSharedView().checkUpdate(this, false);

        // A one-shot flag kept in preferences. The dialog offers the system app settings page and
        // is shown at most once for each time the flag is set.
        if (PreferenceUtil.getBoolean(
                "APP_SP_KEY_IS_VIDEO_CHAT_DISPLAY_ABNORMAL", false)) {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.hm_failed_title)
                    .setMessage(R.string.hm_failed_content)
                    .setPositiveButton(R.string.goto_setting_page, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            ConfirmDialogHelper.openAppSettings(MainActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

            // Cleared right after the dialog is built, whichever button is pressed later, so the
            // next resume does not show it again.
            PreferenceUtil.putBoolean("APP_SP_KEY_IS_VIDEO_CHAT_DISPLAY_ABNORMAL", false);
        }
    }

    /**
     * Pairs with startPolling in onResume, so the watch model polls only between resume and stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AppManager.getInstance().getWatchManagerModel().stopPolling();
    }

    /**
     * Removes every subscription registered under this activity's toString() key in initViews, and
     * cancels both pending retries, before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        SubscriptionManager.clear(toString());
        handler.removeCallbacks(retryVideoLoginTask);
        handler.removeCallbacks(retryImLoginTask);

        super.onDestroy();
    }

    /**
     * The flag extra switches straight to pager index 3, the mine page in TabPagerAdapter. The tab
     * bar follows through the page-change listener added in initTabs. The extra is then removed
     * from the delivered intent.
     */
    @Override
    protected  void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getBooleanExtra("INTENT_KEY_IS_MORE_SETTING", false)) {
            viewPager.setCurrentItem(3);
            intent.removeExtra("INTENT_KEY_IS_MORE_SETTING");
        }
    }

    /**
     * Starts from the app's default dimension. When the platform defines status_bar_height, its
     * value is used instead. A NotFoundException leaves the default in place.
     */
    public float getStatusBarHeight() {
        float result = getResources().getDimension(R.dimen.status_bar_default_height);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                result = getResources().getDimension(resourceId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public float getTitleBarHeight() {
        return getResources().getDimension(R.dimen.ly_home_top_bar_height);
    }

    /**
     * Below API 19 only the title bar counts. From API 19 on, the status-bar height is added,
     * because initViews and setTopBarStyle place the bar under the status bar there.
     */
    public float getTopBarHeight() {
        if(Build.VERSION.SDK_INT < 19) {
            return getTitleBarHeight();
        } else {
            return getStatusBarHeight() + getTitleBarHeight();
        }
    }

    /**
     * Maps a scroll offset to background alpha, linear across one title-bar height. With a 48 px
     * title bar, ty 24 gives (int)(0.5 * 255) = 127. Any ty of 48 or more gives 255, and 0 or less
     * gives 0.
     */
    public void updateTopBarAlpha(float ty) {
        if(ty <= 0) {
            setTopBarAlpha(0);
        } else {
            if(ty < getTitleBarHeight()) {
                int alpha = (int)(ty / getTitleBarHeight() * 255);
                setTopBarAlpha(alpha);
            } else {
                setTopBarAlpha(255);
            }
        }
    }

    /**
     * Changes the alpha of whatever background drawable the bar has at the moment. setTopBarStyle
     * swaps that drawable, so alpha set before a swap does not carry over.
     */
    private void setTopBarAlpha(int alpha) {
        topBar.getBackground().setAlpha(alpha);
    }

    /**
     * Each known type opens one screen, passing on the watch id or group id from the launching
     * intent. A message notification without a group id, or an unknown or missing type, opens
     * nothing and returns false.
     */
    private boolean handleNotificationIntent() {
        String type = getIntent().getStringExtra("INTENT_KEY_NOTIFICATION_TYPE");
        if(type == null) {
            return false;
        }

        switch(type) {
            case "INTENT_VALUE_NOTIFICATION_NOTIFY":
                Intent intent = new Intent(this, MsgNotificationActivity.class);
                intent.putExtra("INTENT_KEY_WATCH_ID",
                        getIntent().getStringExtra("INTENT_KEY_WATCH_ID"));
                startActivity(intent);
                return true;
            case "INTENT_VALUE_NOTIFICATION_MSG":
                String groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
                if(groupId == null) {
                    return false;
                }

                Intent chatIntent = new Intent(this, ChatActivity.class);
                chatIntent.putExtra("INTENT_KEY_GROUP_ID", groupId);
                startActivity(chatIntent);
                return true;
            case "INTENT_VALUE_NOTIFICATION_REWARD_APPLY":
                Intent issueIntent = new Intent(this, RewardExchangeReviewActivity.class);
                issueIntent.putExtra("INTENT_KEY_WATCH_ID",
                        getIntent().getStringExtra("INTENT_KEY_WATCH_ID"));
                startActivity(issueIntent);
                return true;
            case "INTENT_VALUE_NOTIFICATION_CONFIRM_TASK":
                Intent growthIntent = new Intent(this, GrowthAndRewardActivity.class);
                growthIntent.putExtra("INTENT_KEY_WATCH_ID",
                        getIntent().getStringExtra("INTENT_KEY_WATCH_ID"));
                startActivity(growthIntent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Binds the views, fits the top bar, registers the model subscriptions, then builds the tabs
     * and applies the current watch state once, so the screen is right before any subject emits.
     */
    private void initViews() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        avatarView = findViewById(R.id.ivWatch);
        nameView = findViewById(R.id.tvWatchName);
        offlineView = findViewById(R.id.tvWatchOffline);
        batteryView = findViewById(R.id.ivWatchBattery);
        switchDot = findViewById(R.id.ivSwitch);
        topBar = findViewById(R.id.ly_homeTitleBar);
        deviceInfoLayout = findViewById(R.id.ly_deviceInfo);
        actionLayout = findViewById(R.id.ly_action);

        // From KitKat on, the bar's height includes the status bar, and the top padding of the
        // same size keeps its content below the status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    topBar.getLayoutParams();
            params.height = (int)getTopBarHeight();
            topBar.setLayoutParams(params);
            topBar.setPadding(0, (int)getStatusBarHeight(), 0, 0);
        }

        // With no current watch, tapping the avatar starts the QR scan flow, which checks camera
        // permission first. Otherwise it opens the about-watch screen.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel()
                        .getCurrentWatch();
                if(watchInfo == null) {
                    onScanClicked();
                } else {
                    Intent intent = new Intent(
                            MainActivity.this, AboutWatchActivity.class);
                    startActivity(intent);
                }
            }
        });

        // On each change to the watch list, tabs and header are updated. Only the first emission
        // checks whether the current watch lacks a SIM number and, if so, offers the bind dialog.
        Subscription watchListSub = AppManager.getInstance().getWatchManagerModel()
                .getWatchListChangedSubject().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateTabVisibility();
                        refreshWatchInfo();
                        if (!hasLoadedWatch) {
                            WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel()
                                    .getCurrentWatch();
                            if (watchInfo != null) {
                                if (TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
                                    showBindDialog(watchInfo.getId());
                                }
                            }
                            hasLoadedWatch = true;
                        }
                    }
                });
        // Every subscription in this method uses the same toString() key, so the single
        // SubscriptionManager.clear call in onDestroy releases all of them.
        SubscriptionManager.add(MainActivity.this.toString(), watchListSub);

        // Switching watches refreshes the header and config, makes sure the new watch's product
        // config is loaded, reloads growth-plan data when the skin shows it, and reruns the
        // contacts and message checks.
        Subscription watchSub = AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchIdChangedSubject().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshWatchInfo();
                        requestWatchConfig();

                        // 手表皮肤更新
                        WatchInfo activeWatch = AppManager.getInstance()
                                .getWatchManagerModel().getCurrentWatch();
                        // The product config is requested only when the skin model reports none
                        // for the new watch, and only if there is a current watch to take the
                        // product type from.
                        if(AppManager.getInstance().getWatchSkinModel()
                                .isProductConfigAvailable(MainActivity.this, activeWatch)) {
                        } else {
                            if(activeWatch != null) {
                                AppManager.getInstance().getWatchSkinModel()
                                        .requestProductConfig(MainActivity.this,
                                                activeWatch.getProductType());
                            }
                        }
                        if(AppManager.getInstance().getWatchSkinModel()
                                .isShowGrowthPlan(MainActivity.this)) {
                            requestGrowthPlanList();
                            requestGrowthPlanStatus();
                        }

                        checkContactsUpgrade();
                        requestMsgNotifications();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), watchSub);

        // Battery here comes from the config model's status for the current watch, which can be
        // newer than the electricity stored on WatchInfo.
        Subscription configSub = AppManager.getInstance().getWatchConfigModel()
                .getCurrentWatchChanged().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshBattery();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), configSub);

        // Only a login result of 0 triggers the update check, and it is run with true, unlike the
        // false used in onResume.
        Subscription loginSub = AppManager.getInstance().getSharedModel()
                .loginResult.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        if(integer == 0) {
                            AppManager.getInstance().getSharedView()
                                    .checkUpdate(MainActivity.this, true);
                        }
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), loginSub);

        // Each notices emission starts the notice chain at index 0; showNotice then goes through
        // the list one dialog at a time.
        Subscription userSub = AppManager.getInstance().getUserModel()
                .getNoticesObservable().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        showNotice(0);
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), userSub);

        // Adding or removing a watch can change whether any watch supports video chat, so loginIm
        // runs again without force. This lets it log in, or log out through the presenter.
        Subscription watchChangeSub = AppManager.getInstance().getWatchManagerModel()
                .getWatchAddedSubject().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        loginIm(false);
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), watchChangeSub);

        Subscription watchDeleteSub = AppManager.getInstance().getWatchManagerModel()
                .getWatchRemovedSubject().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        loginIm(false);
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), watchDeleteSub);

        // The remote-control, shared-list and user unread subjects all end in updateSwitchDot,
        // because each one feeds the per-watch counts that countUnreadBadge adds up.
        Subscription remoteStatusSub = AppManager.getInstance().getRemoteModel()
                .remoteStatusSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), remoteStatusSub);

        Subscription remoteRecordSub = AppManager.getInstance().getRemoteModel()
                .remoteRecordSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                    }
                });
        SubscriptionManager.add(this.toString(), remoteRecordSub);

        Subscription remoteShootSub = AppManager.getInstance().getRemoteModel()
                .remoteShootSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), remoteShootSub);

        Subscription sharedListSub = AppManager.getInstance().getSharedListModel()
                .unreadSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), sharedListSub);

        // A new watch config can change skin flags, which affect both the unread rules and
        // video-chat support, so the dot and the login state are both re-evaluated.
        Subscription userServiceSub = AppManager.getInstance().getWatchSkinModel()
                .getWatchConfigSubject().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                        loginIm(false);
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), userServiceSub);

        Subscription userInfoSub = AppManager.getInstance().getUserModel()
                .unreadChanged.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateSwitchDot();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), userInfoSub);

        // Covers the case where the skin had no agreement versions when onCreate called
        // showAgreementDialog. The agreementShown flag stops this from showing a duplicate.
        Subscription skinSub = AppManager.getInstance().getWatchSkinModel()
                .appConfigSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        showAgreementDialog();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), skinSub);

        // The only button of this alert closes every activity tracked by ActivityTracker, which
        // leaves the app.
        Subscription alertSub = AppManager.getInstance().getSharedModel()
                .alertSubject.subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        new CommonDialog.AlertDialogBuilder(MainActivity.this)
                                .setTitle(R.string.upgrade_alert_title)
                                .setMessage(R.string.upgrade_alert_message)
                                .setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();

                                        ActivityTracker.finishAll();
                                    }
                                }).show();
                    }
                });
        SubscriptionManager.add(MainActivity.this.toString(), alertSub);

        // The switch dialog must exist before refreshWatchInfo and the click handler use it. The
        // tabs must exist before updateTabVisibility moves the pager.
        currentDeviceFragment = WatchSwitchDialog.newInstance();
        initTabs();
        refreshWatchInfo();
        updateTabVisibility();
    }

    /**
     * Tab index equals page index, because tabs are added in adapter order. Selecting tab 2 or 3
     * also refreshes unread data for the chat or mine page.
     */
    private void initTabs() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false switches pages without the scroll animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
                // For the chat tab, the group list is fetched first; when that result code is
                // 10000, requestChatUnread goes on to requestDeviceUnread.
                if(tab.getPosition() == 2) {
                    requestChatUnread();
                }
                if(tab.getPosition() == 3) {
                    requestDeviceUnread();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        // Each tab gets the tab_item layout, filled with the icon and title at that position from
        // the adapter. The badge methods later find ivBadge inside these same custom views.
        for(int i = 0; i < adapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(R.layout.tab_item);
            View customView = tab.getCustomView();
            if (customView != null) {
                ImageView view = customView.findViewById(R.id.ivIcon);
                view.setImageResource(adapter.getTabIconRes(i));
                TextView textView = customView.findViewById(R.id.tvTabTitle);
                textView.setText(adapter.getTabTitleRes(i));
            }
            tabLayout.addTab(tab);
        }

        // Pages change only through tabs or code unless setSwipeEnabled turns swiping back on.
        viewPager.setScrollEnabled(false);
        viewPager.setAdapter(adapter);
        // Keeps the tab bar in step with the pager, so code calls such as onNewIntent or
        // openToolsPage also highlight the matching tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With the limit equal to the page count, all four fragments stay attached and keep their
        // state while the user switches tabs.
        viewPager.setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * Remote style turns the bar into an inset card: side margins, a top margin below the status
     * bar from KitKat on, title-only height and a card background. The other branch makes it full
     * width with the status bar included and resets the alpha to transparent.
     */
    public void setTopBarStyle(boolean isRemote) {
        if(isRemote) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    topBar.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelOffset(
                    R.dimen.ly_watch_activity_margin_top);
            params.rightMargin = getResources().getDimensionPixelOffset(
                    R.dimen.ly_watch_activity_margin_top);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params.topMargin = (int)getStatusBarHeight();
            }
            params.height = (int)getTitleBarHeight();
            topBar.setLayoutParams(params);

            topBar.setPadding(getResources().getDimensionPixelOffset(
                    R.dimen.ly_watch_info_padding),
                    0,
                    getResources().getDimensionPixelOffset(
                            R.dimen.ly_watch_info_padding),
                    0);
            // A new background drawable starts with its own alpha. The remote style leaves it
            // alone, while the other branch sets it to 0 just below.
            topBar.setBackground(getResources().getDrawable(
                    R.drawable.ly_watch_info_bg));
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    topBar.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = 0;
            params.height = (int)getTopBarHeight();
            topBar.setLayoutParams(params);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                topBar.setPadding(getResources().getDimensionPixelOffset(
                        R.dimen.ly_home_top_bar_padding),
                        (int)getStatusBarHeight(),
                        getResources().getDimensionPixelOffset(
                                R.dimen.ly_home_top_bar_padding),
                        0);
            } else {
                topBar.setPadding(getResources().getDimensionPixelOffset(
                        R.dimen.ly_home_top_bar_padding),
                        0,
                        getResources().getDimensionPixelOffset(
                                R.dimen.ly_home_top_bar_padding),
                        0);
            }
            topBar.setBackground(getResources().getDrawable(R.drawable.ly_view_page_bg));
            setTopBarAlpha(0);
        }
    }

    /**
     * The fragment is removed first because the same instance is shown again through
     * showWatchList. Adding an instance that is already added throws an exception in the fragment
     * manager.
     */
    public void onClickRlCurrentDevice(View view) {
        if(currentDeviceFragment != null) {
            final FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().remove(currentDeviceFragment).commit();
            currentDeviceFragment.showWatchList(manager, TAG, true, true);
        }
    }

    /**
     * With a current watch, this shows its name, head image (the first default face when the URL
     * is empty) and clamped battery icon. Without one, it shows the offline label, hides device
     * info and actions, and makes the bar opaque.
     */
    private void refreshWatchInfo() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        if (watchInfo != null) {
            String name = watchInfo.getName();
            nameView.setText(name);

            if(!TextUtils.isEmpty(watchInfo.getHeadImageUrl())) {
                // Glide shows the head drawable while loading and keeps it if the load fails.
                Glide.with(MainActivity.this)
                        .load(watchInfo.getHeadImageUrl())
                        .placeholder(R.drawable.head)
                        .error(R.drawable.head)
                        .into(avatarView);
            } else {
                Glide.with(MainActivity.this)
                        .load(DefaultHeadImages.childFaceUrls[0])
                        .placeholder(R.drawable.head)
                        .error(R.drawable.head)
                        .into(avatarView);
            }

            int batteryLevel = watchInfo.getElectricity();
            if(batteryLevel >= batteryIcons.length) {
                batteryLevel = batteryIcons.length-1;
            }
            if(batteryLevel < 0) {
                batteryLevel = 0;
            }
            batteryView.setImageResource(batteryIcons[batteryLevel]);
            offlineView.setVisibility(View.GONE);
            deviceInfoLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
            deviceInfoLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            // With no watch, the bar is made fully opaque so the offline label stays readable,
            // whatever scroll alpha was set before.
            setTopBarAlpha(255);
        }
        // Runs in both branches, because the dot depends on the other watches in the list, not
        // only the current one.
        updateSwitchDot();
    }

    /**
     * With no watches, the pager is sent to index getCount(), one past the end. ViewPager clamps
     * that to the last page, index 3, and the tab bar is hidden.
     */
    private void updateTabVisibility() {
        if(AppManager.getInstance().getWatchManagerModel().getWatchList() == null ||
                AppManager.getInstance().getWatchManagerModel().getWatchList().size() == 0) {
            viewPager.setCurrentItem(viewPager.getAdapter().getCount());
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same 0..4 clamping as refreshWatchInfo. It does nothing while the config model has
     * no status for the current watch.
     */
    private void refreshBattery() {
        WatchStatusInfo watchStatusInfo = AppManager.getInstance().getWatchConfigModel()
                .getCurrentWatchStatus();
        if (watchStatusInfo != null) {
            int batteryLevel = watchStatusInfo.getElectricity();
            if(batteryLevel >= batteryIcons.length) {
                batteryLevel = batteryIcons.length-1;
            }
            if(batteryLevel < 0) {
                batteryLevel = 0;
            }
            batteryView.setImageResource(batteryIcons[batteryLevel]);
        }
    }

    /**
     * super is not called, so the activity is not finished; it stays alive behind the launcher
     * with its subscriptions still registered.
     */
    @Override
    public void onBackPressed() {
        // Go to the home screen instead of closing the activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Returns early when there is no current watch id. The request's step is empty, so
     * fetchCurrentState's result is kept only in the watch config model, and the emission of its
     * current-watch subject updates the battery.
     */
    private void requestWatchConfig() {
        if(TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
            return;
        }

        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
            }
        });

        // The -1 and 0 arguments are passed through unchanged to the config model.
        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(request,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), -1, 0);
    }

    /**
     * The click action that bindFunctionListener stores on each FunctionInfo. The pages call
     * perform when an entry is tapped.
     */
    public interface ActivityAction {
        void perform();
    }

    /**
     * Counts unread items only for functions on the home page (the first three built entries), so
     * a function that moved to the mine page no longer lights this badge. Nothing happens until
     * the tabs exist.
     */
    public void updateHomeTabBadge() {
        if(tabLayout.getTabCount() > 0) {
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            int unreadCount = 0;
            List<FunctionInfo> functionInfoList = getHomeFunctions();
            // The album counts pictures in categories 2 and 4. With 3 and 0 unread, the total is 3
            // and the dot shows.
            if(containsFunction("album", functionInfoList)) {
                unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                        watchId, 2);
                unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                        watchId, 4);
            }

            // Remote counts are added only for the capabilities the current skin supports. The
            // camera count is a picture count and the record count a remote resource count, both
            // from the shared list model.
            if(containsFunction("remote_ctrl", functionInfoList)) {
                if(AppManager.getInstance().getWatchSkinModel()
                        .isShowRemoteCamera(this)) {
                    unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                            watchId, 1);
                }
                if(AppManager.getInstance().getWatchSkinModel()
                        .isShowRemoteRecord(this)) {
                    unreadCount += AppManager.getInstance().getSharedListModel().getUnreadRemoteResCount(
                            watchId, 3);
                }
            }

            if(containsFunction("growth_and_reward", functionInfoList)) {
                unreadCount += AppManager.getInstance().getGrowthPlanModel().getUnreadTaskCount();
                unreadCount += AppManager.getInstance().getGrowthPlanModel().getUnreadRewardCount();
            }

            // Tab 0 is the home tab. The badge view comes from the tab_item layout inflated in
            // initTabs.
            ImageView dot = (ImageView)tabLayout.getTabAt(0)
                    .getCustomView().findViewById(R.id.ivBadge);
            dot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds the shared-list unread count of every group in the chat model and shows the chat tab's
     * dot when the sum is positive. The check on tab count keeps it from running before initTabs
     * has added the tabs.
     */
    public void updateChatTabBadge() {
        if(tabLayout.getTabCount() > 2) {
            int unreadCount = 0;
            List<GroupInfo> groupInfoList = AppManager.getInstance()
                    .getChatModel().getGroupList();
            for(GroupInfo groupInfo : groupInfoList) {
                unreadCount += AppManager.getInstance().getSharedListModel()
                        .getUnreadCount(groupInfo.getId());
            }
            ImageView dot = (ImageView) (tabLayout.getTabAt(2).getCustomView().
                    findViewById(R.id.ivBadge));
            dot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * getMineFunctions puts msg_notification first in every list it returns, so the message counts
     * always add here. Feedback and repair orders each add at most one.
     */
    public void updateMineTabBadge() {
        if(tabLayout.getTabCount() > 3) {
            String watchId = AppManager.getInstance().getWatchManagerModel()
                    .getCurrentWatchId();
            int unreadCount = 0;
            List<FunctionInfo> functionInfoList = getMineFunctions();
            if(containsFunction("album", functionInfoList)) {
                unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                        watchId, 2);
                unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                        watchId, 4);
            }

            if(containsFunction("remote_ctrl", functionInfoList)) {
                if(AppManager.getInstance().getWatchSkinModel()
                        .isShowRemoteCamera(this)) {
                    unreadCount += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                            watchId, 1);
                }
                if(AppManager.getInstance().getWatchSkinModel()
                        .isShowRemoteRecord(this)) {
                    unreadCount += AppManager.getInstance().getSharedListModel().getUnreadRemoteResCount(
                            watchId, 3);
                }
            }

            // The shared-list message count adds its full value, while the message model's unread
            // flag adds just one. With 2 listed unread and the flag set, this block adds 3.
            if(containsFunction("msg_notification", functionInfoList)) {
                unreadCount += AppManager.getInstance().getSharedListModel()
                        .getUnreadMsgCount(watchId);
                if(AppManager.getInstance().getMsgModel()
                        .hasUnreadMsg(watchId)) {
                    unreadCount++;
                }
            }

            if(AppManager.getInstance().getWatchSkinModel()
                    .isShowHelpAndFeedback(this)
                    && AppManager.getInstance().getUserModel().hasFeedbackUnread()) {
                unreadCount++;
            }

            // Repair orders add at most one.
            if(hasUnreadRepairOrder()) {
                unreadCount++;
            }

            ImageView dot = (ImageView) (tabLayout.getTabAt(3).getCustomView().
                    findViewById(R.id.ivBadge));
            dot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds up the unread counts of every watch except the current one, so the dot on the switch
     * control signals unread content on another watch. Example: current watch A and watch B with 2
     * unread album pictures gives a total of 2, so the dot shows.
     */
    private void updateSwitchDot() {
        List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel()
                .getWatchList();
        String activeId = AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchId();
        int unreadCount = 0;
        for(WatchInfo watchInfo : watchList) {
            if(!activeId.equals(watchInfo.getId())) {
                unreadCount += countUnreadBadge(watchInfo);
            }
        }

        if(unreadCount > 0) {
            switchDot.setVisibility(View.VISIBLE);
        } else {
            switchDot.setVisibility(View.GONE);
        }
    }

    /**
     * The per-watch version of the badge rules, asking the skin model about this watch instead of
     * the current one. It is not limited by the home/mine split and does not count repair orders.
     * Feedback unread belongs to the user, so each watch whose skin shows feedback adds 1 for it.
     */
    public int countUnreadBadge(WatchInfo watchInfo) {
        int count = 0;
        if(AppManager.getInstance().getWatchSkinModel().isAlbumShown(this, watchInfo)) {
            count += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                    watchInfo.getId(), 2);
            count += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                    watchInfo.getId(), 4);
        }
        if(AppManager.getInstance().getWatchSkinModel()
                .isShowRemoteCamera(this, watchInfo)) {
            count += AppManager.getInstance().getSharedListModel().getUnreadPictureCount(
                    watchInfo.getId(), 1);
        }
        if(AppManager.getInstance().getWatchSkinModel()
                .isShowRemoteRecord(this, watchInfo)) {
            count += AppManager.getInstance().getSharedListModel().getUnreadRemoteResCount(
                    watchInfo.getId(), 3);
        }
        count += AppManager.getInstance().getSharedListModel().getUnreadMsgCount(
                watchInfo.getId());
        if(AppManager.getInstance().getMsgModel()
                .hasUnreadMsg(watchInfo.getId())) {
            count++;
        }
        if(AppManager.getInstance().getWatchSkinModel()
                .isShowHelpAndFeedback(this, watchInfo)
                && AppManager.getInstance().getUserModel().hasFeedbackUnread()) {
            count++;
        }

        return count;
    }

    /**
     * Both buttons dismiss the dialog. Only the positive one asks the watch model to refresh the
     * SIM number for the given watch id. Touching outside or back also cancels.
     */
    public void showBindDialog(final String watchId) {
        new CommonDialog.AlertDialogBuilder(MainActivity.this)
                .setTitle(R.string.tip)
                .setMessageText(getString(R.string.bind_watch_tip_message))
                .setNegativeButton(R.string.do_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.bind_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.getInstance().getWatchManagerModel()
                                .refreshWatchPhone(watchId);
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).setCanceledOnTouchOutside(true).show();
    }

    /**
     * Request code 206 ties this request to the matching branch in onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        String[] permissionArray = new String[]{Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissionArray, 206);
    }

    /**
     * A grant opens the QR capture screen. A denial, or an empty result array from an interrupted
     * request, shows the permission dialog, whose two button handlers only log.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 206) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivity(intent);
            } else {
                ConfirmDialogHelper.showPermissionDialog(this, getString(R.string.capture_request_camera_permission_failed),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("test","!permissionAllGranted  return");
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("test","!permissionAllGranted  return");
                            }
                        });
            }
        }
    }

    /**
     * The step returns early while the state is Getting. Once the group list request is done with
     * result code 10000, it chains requestDeviceUnread, so the chat tab refreshes groups first and
     * unread state second.
     */
    public void requestChatUnread() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone() && request.resultCode == 10000) {
                    requestDeviceUnread();
                }
            }
        });

        AppManager.getInstance().getChatModel().requestGroupList(request);
    }

    /**
     * The step takes no further action on the outcome. The shared model keeps the unread state,
     * and the badge methods read it from there.
     */
    public void requestDeviceUnread() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone()) {
                    int resultCode = request.resultCode;
                }
            }
        });

        AppManager.getInstance().getSharedModel().requestUnreadState(request);
    }

    /**
     * Asks for today's growth tasks only, with the same date as start and end. The growth-plan
     * model keeps the unread task count that updateHomeTabBadge reads.
     */
    public void requestGrowthPlanList() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                request.isDone();
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestTaskList(request,
                DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }

    /**
     * Loads the reward list into the growth-plan model, which supplies the unread reward count
     * added to the home badge.
     */
    public void requestGrowthPlanStatus() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone()) {
                    int resultCode = request.resultCode;
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestRewardList(request);
    }

    /**
     * Called from onResume when the pager has a current item. It has no body in this class.
     */
    public void onPageResumed() {
    }

    /**
     * Captures the target class. Each perform starts a fresh intent with no extras, so targets
     * that need a watch id must read it from the models themselves.
     */
    public ActivityAction createJumpAction(final Class<?> target) {
        return new ActivityAction() {
            @Override
            public void perform() {
                Intent intent = new Intent(MainActivity.this, target);
                MainActivity.this.startActivity(intent);
            }
        };
    }

    /**
     * Collects up to three callable numbers: the watch SIM, the short number and the second SIM.
     * None offers the bind dialog, one dials at once, and two or three open a list to pick from.
     * Nothing happens without a current watch.
     */
    public void showContactOptions() {
        WatchInfo watchInfo = AppManager.getInstance()
                .getWatchManagerModel().getCurrentWatch();
        if(watchInfo != null) {
            List<HeadImageItem> options = new ArrayList<HeadImageItem>();
            if(!TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
                HeadImageItem item = new HeadImageItem();
                item.setTitle(getString(R.string.call_watch_sim));
                item.setContent(watchInfo.getWatchPhoneNum());
                options.add(item);
            }
            if(!TextUtils.isEmpty(watchInfo.getShortPhoneNum())) {
                HeadImageItem item = new HeadImageItem();
                item.setTitle(getString(R.string.call_head_office));
                item.setContent(watchInfo.getShortPhoneNum());
                options.add(item);
            }
            if(!TextUtils.isEmpty(watchInfo.getSecondPhoneNum())) {
                HeadImageItem item = new HeadImageItem();
                item.setTitle(getString(R.string.call_second_sim));
                item.setContent(watchInfo.getSecondPhoneNum());
                options.add(item);
            }

            // At most three items can be added above, so these branches cover every possible size.
            if(options.size() == 0) {
                showBindDialog(watchInfo.getId());
            } else if(options.size() == 1) {
                dialPhone(options.get(0).getContent().toString());
            } else if(options.size() <= 3) {
                new ListDialog(MainActivity.this, options).show();
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and needs no call permission. If
     * startActivity throws, for example when no dialer app exists, a toast is shown instead.
     */
    public void dialPhone(String number) {
        Uri uri = Uri.parse("tel:" + number);
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
        try {
            startActivity(dialIntent);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.dial_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API 23, camera access must be granted at runtime. If granted, capture opens; if the
     * system suggests a rationale, an explanation dialog comes before the request; otherwise the
     * request goes out directly. Older versions grant it at install, so capture opens right away.
     */
    public void onScanClicked() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivity(intent);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new CommonDialog.AlertDialogBuilder(MainActivity.this)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.permission_camera_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestCameraPermission();
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    requestCameraPermission();
                }
            }
        } else {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Confirmation comes before sending, because the shutdown request goes out only from the
     * positive button. Cancel or an outside touch sends nothing.
     */
    public void showRemoteShutdownDialog() {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.remote_shutdown_title)
                .setMessage(R.string.dialog_shutdown_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.shutdown_watch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendRemoteShutdown();
                    }
                })
                .setCancelable(true).setCanceledOnTouchOutside(true).show();
    }

    /**
     * The step shows the loading dialog while the state is Getting, and dismisses it once done.
     * The loadingDialog field lets the helper reuse the same dialog across calls.
     */
    private void sendRemoteShutdown() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            MainActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        new CommonDialog.AlertDialogBuilder(MainActivity.this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.modify_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true).setCanceledOnTouchOutside(true).show();
                    } else {
                        // Result code 10023 passes the extra code to the error dialog only when
                        // the request carries extra_code; every other failure shows the plain
                        // result code.
                        if (request.resultCode == 10023 && request.extras
                                .get("extra_code") != null) {
                            ErrorDialogHelper.showErrorWithExtra(MainActivity.this, R.string.remote_shutdown_failed,
                                    request.resultCode,
                                    ((Integer) request.extras.get("extra_code")).intValue());
                        } else {
                            ErrorDialogHelper.showError(MainActivity.this, R.string.remote_shutdown_failed,
                                    request.resultCode);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().remoteShutdown(request);
    }

    /**
     * The first three built entries form the home page. For five entries, indices 0 to 2 are
     * returned as a subList view of the newly built list.
     */
    public List<FunctionInfo> getHomeFunctions() {
        List<FunctionInfo> functionInfoList = buildFunctionList();
        return functionInfoList.size() > 3 ? functionInfoList.subList(0, 3) : functionInfoList;
    }

    /**
     * The message-notification entry comes first, followed by every built entry from index 3 on.
     * Five built entries give msg plus indices 3 and 4; two built entries give only msg. Together
     * with getHomeFunctions, each built entry lands on exactly one page.
     */
    public List<FunctionInfo> getMineFunctions() {
        List<FunctionInfo> result = new ArrayList<FunctionInfo>();
        List<FunctionInfo> functionInfoList = buildFunctionList();
        FunctionInfo msgFunc = new FunctionInfo();
        msgFunc.setKey("msg_notification");
        msgFunc.setName(getString(R.string.msg_notification));
        msgFunc.setBigIcon(R.drawable.msg_notification1);
        msgFunc.setSmallIcon(R.drawable.msg_notification1);
        result.add(msgFunc);

        if(functionInfoList.size() > 3) {
            result.addAll(functionInfoList.subList(3, functionInfoList.size()));
        }
        return result;
    }

    /**
     * Matches by exact key, and stops at the first match.
     */
    public boolean containsFunction(String function, List<FunctionInfo> list) {
        for(FunctionInfo functionInfo : list) {
            if(functionInfo.getKey().equals(function)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches the tap action for a known key. An unknown key returns null, so callers can skip
     * that entry. msg_notification is handled too, because getMineFunctions adds an entry with
     * that key.
     */
    public FunctionInfo bindFunctionListener(FunctionInfo info) {
        if(info == null) {
            return null;
        }

        switch(info.getKey()) {
            case "h5":
                // Holds the HomeH5Info set by buildFunctionList. The instanceof check makes the
                // action do nothing when the data is null or of another type.
                final Object data = info.getData();
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        if(data != null && data instanceof HomeH5Info) {
                            Intent intent = new Intent(MainActivity.this, H5Activity.class);
                            intent.putExtra("INTENT_KEY_TITLE", ((HomeH5Info)data).getName());
                            intent.putExtra("INTENT_KEY_URL", ((HomeH5Info)data).getUrl());
                            startActivity(intent);
                        }
                    }
                });
                break;
            case "single_listen":
                info.setListener(createJumpAction(CallMonitorActivity.class));
                break;
            case "album":
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        Intent intent = new Intent(MainActivity.this, AlbumDetailActivity.class);
                        intent.putExtra("INTENT_KEY_REMOTE_RES_CATEGORY",
                                RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
                        startActivity(intent);
                    }
                });
                break;
            // The choice is made when tapped, from the current skin flags: both capabilities open
            // the remote control hub, camera alone opens the album in the remote-camera category,
            // and record alone opens the record list. With neither, the tap does nothing.
            case "remote_ctrl":
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        boolean canViewRemoteCamera = AppManager.getInstance().getWatchSkinModel()
                                .isShowRemoteCamera(MainActivity.this);
                        boolean canViewRemoteVideo = AppManager.getInstance().getWatchSkinModel()
                                .isShowRemoteRecord(MainActivity.this);
                        if(canViewRemoteCamera && canViewRemoteVideo) {
                            Intent intent = new Intent(MainActivity.this, RemoteControlActivity.class);
                            startActivity(intent);
                        } else if(canViewRemoteCamera) {
                            Intent intent = new Intent(MainActivity.this, AlbumDetailActivity.class);
                            intent.putExtra("INTENT_KEY_REMOTE_RES_CATEGORY",
                                    RemoteResInfo.RemoteResCategory.REMOTE_CAMERA);
                            startActivity(intent);
                        } else if(canViewRemoteVideo) {
                            Intent intent = new Intent(MainActivity.this,
                                    RemoteRecordActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case "recite_words":
                info.setListener(createJumpAction(RememberWordsH5Activity.class));
                break;
            case "english":
                info.setListener(createJumpAction(LearnActivity.class));
                break;
            case "schedule":
                info.setListener(createJumpAction(ScheduleActivity.class));
                break;
            case "statistic":
                info.setListener(createJumpAction(StatActivity.class));
                break;
            case "quick_setting":
                info.setListener(createJumpAction(WatchQuickSwitchActivity.class));
                break;
            case "guard":
                info.setListener(createJumpAction(GuardActivity.class));
                break;
            case "location_setting":
                info.setListener(createJumpAction(WatchLocationSettingActivity.class));
                break;
            case "message_whitelist":
                info.setListener(createJumpAction(MessageWhitelistActivity.class));
                break;
            case "app_store":
                info.setListener(createJumpAction(AppStoreH5Activity.class));
                break;
            case "menu_function":
                info.setListener(createJumpAction(WatchMenuSetActivity.class));
                break;
            case "wifi_setting":
                info.setListener(createJumpAction(SetWifiActivity.class));
                break;
            case "timing_switch":
                info.setListener(createJumpAction(TimingSwitchActivity.class));
                break;
            case "remote_shutdown":
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        showRemoteShutdownDialog();
                    }
                });
                break;
            case "msg_notification":
                info.setListener(createJumpAction(MsgNotificationActivity.class));
                break;
            case "track":
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        onTrackClicked();
                    }
                });
                break;
            case "fence":
                info.setListener(new ActivityAction() {
                    @Override
                    public void perform() {
                        onFenceClicked();
                    }
                });
                break;
            case "growth_and_reward":
                info.setListener(createJumpAction(GrowthAndRewardActivity.class));
                break;
            default:
                info = null;
                break;
        }

        return info;
    }

    /**
     * The order of the checks decides which entries reach the home page, since only the first
     * three do. H5 entries come first, one for each HomeH5Info, with only key and data set.
     * quick_setting and remote_shutdown are added unconditionally, so the list is never empty.
     */
    private List<FunctionInfo> buildFunctionList() {
        List<FunctionInfo> functionInfoList = new ArrayList<FunctionInfo>();
        FunctionInfo functionInfo;

        List<HomeH5Info> h5InfoList = AppManager.getInstance()
                .getWatchSkinModel().getHomeH5List(this);
        if(h5InfoList != null && h5InfoList.size() > 0) {
            for(HomeH5Info info : h5InfoList) {
                functionInfo = new FunctionInfo();
                functionInfo.setKey("h5");
                functionInfo.setData(info);
                functionInfoList.add(functionInfo);
            }
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowGrowthPlan(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("growth_and_reward");
            functionInfo.setName(getString(R.string.growth_reward));
            functionInfo.setBigIcon(R.drawable.growReward);
            functionInfo.setSmallIcon(R.drawable.growReward);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowTrack(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("track");
            functionInfo.setName(getString(R.string.track));
            functionInfo.setBigIcon(R.drawable.track);
            functionInfo.setSmallIcon(R.drawable.track);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowReciteWords(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("recite_words");
            functionInfo.setName(getString(R.string.recite_words));
            functionInfo.setBigIcon(R.drawable.memorize_words2);
            functionInfo.setSmallIcon(R.drawable.memorize_words2);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowEnglish(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("english");
            functionInfo.setName(getString(R.string.learn));
            functionInfo.setBigIcon(R.drawable.learn2);
            functionInfo.setSmallIcon(R.drawable.learn2);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowSingleListen(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("single_listen");
            functionInfo.setName(getString(R.string.single_listen));
            functionInfo.setBigIcon(R.drawable.single_listen);
            functionInfo.setSmallIcon(R.drawable.single_listen);
            functionInfoList.add(functionInfo);
        }

        // Only one remote_ctrl entry is added. Its title depends on the mix: both capabilities use
        // remote_ctrl2, record alone uses remote_ctrl3, and camera alone uses remote_ctrl.
        if(AppManager.getInstance()
                .getWatchSkinModel().isShowRemoteRecord(this) &&
                AppManager.getInstance()
                        .getWatchSkinModel().isShowRemoteCamera(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("remote_ctrl");
            functionInfo.setName(getString(R.string.remote_ctrl2));
            functionInfo.setBigIcon(R.drawable.remote_control2);
            functionInfo.setSmallIcon(R.drawable.remote_control2);
            functionInfoList.add(functionInfo);
        } else if(AppManager.getInstance()
                .getWatchSkinModel().isShowRemoteRecord(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("remote_ctrl");
            functionInfo.setName(getString(R.string.remote_ctrl3));
            functionInfo.setBigIcon(R.drawable.remote_control2);
            functionInfo.setSmallIcon(R.drawable.remote_control2);
            functionInfoList.add(functionInfo);
        } else if(AppManager.getInstance()
                .getWatchSkinModel().isShowRemoteCamera(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("remote_ctrl");
            functionInfo.setName(getString(R.string.remote_ctrl));
            functionInfo.setBigIcon(R.drawable.remote_control2);
            functionInfo.setSmallIcon(R.drawable.remote_control2);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowFence(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("fence");
            functionInfo.setName(getString(R.string.fence));
            functionInfo.setBigIcon(R.drawable.fence);
            functionInfo.setSmallIcon(R.drawable.fence);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowGuard(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("guard");
            functionInfo.setName(getString(R.string.guard));
            functionInfo.setBigIcon(R.drawable.guard2);
            functionInfo.setSmallIcon(R.drawable.guard2);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isAlbumShown(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("album");
            functionInfo.setName(getString(R.string.album));
            functionInfo.setBigIcon(R.drawable.album);
            functionInfo.setSmallIcon(R.drawable.album);
            functionInfoList.add(functionInfo);
        }

        // One schedule entry is shown when either the manual or the speech way of adding a
        // schedule is enabled.
        if(AppManager.getInstance()
                .getWatchSkinModel().isShowScheduleAddManual(this) ||
                AppManager.getInstance()
                        .getWatchSkinModel().isShowScheduleAddSpeech(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("schedule");
            functionInfo.setName(getString(R.string.schedule));
            functionInfo.setBigIcon(R.drawable.schedule);
            functionInfo.setSmallIcon(R.drawable.schedule);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowExercise(this) ||
                AppManager.getInstance()
                        .getWatchSkinModel().isShowSmartChat(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("statistic");
            functionInfo.setName(getString(R.string.statistic));
            functionInfo.setBigIcon(R.drawable.statistic);
            functionInfo.setSmallIcon(R.drawable.statistic);
            functionInfoList.add(functionInfo);
        }

        // Always present. With no skin flags set, the list is quick_setting then remote_shutdown;
        // both go to the home page, and the mine page shows only the message entry.
        functionInfo = new FunctionInfo();
        functionInfo.setKey("quick_setting");
        functionInfo.setName(getString(R.string.quick_setting));
        functionInfo.setBigIcon(R.drawable.quick_setting2);
        functionInfo.setSmallIcon(R.drawable.quick_setting2);
        functionInfoList.add(functionInfo);

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowLocationMode(this) ||
                AppManager.getInstance()
                        .getWatchSkinModel().isShowLocationInterval(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("location_setting");
            functionInfo.setName(getString(R.string.watch_postion_setting));
            functionInfo.setBigIcon(R.drawable.watch_location_setting);
            functionInfo.setSmallIcon(R.drawable.watch_location_setting);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowMsgWhitelist(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("message_whitelist");
            functionInfo.setName(getString(R.string.message_whitelist));
            functionInfo.setBigIcon(R.drawable.msg_whitelist);
            functionInfo.setSmallIcon(R.drawable.msg_whitelist);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowAppStore(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("app_store");
            functionInfo.setName(getString(R.string.watch_app_store));
            functionInfo.setBigIcon(R.drawable.app_store3);
            functionInfo.setSmallIcon(R.drawable.app_store3);
            functionInfoList.add(functionInfo);
        }

        // The menu entry carries its WatchMenuFunctionInfo as data. It is added only when that
        // info exists and is enabled.
        WatchMenuFunctionInfo watchMenuFunctionInfo =
                AppManager.getInstance().getWatchSkinModel()
                        .getMenuFunctionInfo(MainActivity.this);
        if(watchMenuFunctionInfo != null &&
                watchMenuFunctionInfo.isEnable()) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("menu_function");
            functionInfo.setName(getString(R.string.menu_function_setting));
            functionInfo.setBigIcon(R.drawable.function);
            functionInfo.setSmallIcon(R.drawable.function);
            functionInfo.setData(watchMenuFunctionInfo);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowWifiSetting(this) ||
                AppManager.getInstance()
                        .getWatchSkinModel().isShowWifiList(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("wifi_setting");
            functionInfo.setName(getString(R.string.set_wifi));
            functionInfo.setBigIcon(R.drawable.wifi_setting);
            functionInfo.setSmallIcon(R.drawable.wifi_setting);
            functionInfoList.add(functionInfo);
        }

        if(AppManager.getInstance()
                .getWatchSkinModel().isShowReservePower(this)) {
            functionInfo = new FunctionInfo();
            functionInfo.setKey("timing_switch");
            functionInfo.setName(getString(R.string.timing_switch));
            functionInfo.setBigIcon(R.drawable.power_switch);
            functionInfo.setSmallIcon(R.drawable.power_switch);
            functionInfoList.add(functionInfo);
        }

        functionInfo = new FunctionInfo();
        functionInfo.setKey("remote_shutdown");
        functionInfo.setName(getString(R.string.remote_shutdown));
        functionInfo.setBigIcon(R.drawable.remote_shutdown);
        functionInfo.setSmallIcon(R.drawable.remote_shutdown);
        functionInfoList.add(functionInfo);

        return functionInfoList;
    }

    /**
     * The step returns early while the state is Getting and takes no action on the result. The
     * shared model keeps whatever requestAppMessages returns for the 0 argument.
     */
    private void fetchNotices() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                request.isDone();
            }
        });
        AppManager.getInstance().getSharedModel().requestAppMessages(request, 0);
    }

    /**
     * Loads notices through the user model. When the request ends with a result code other than
     * 10000, it falls back to fetchNotices.
     */
    private void requestAppConfig() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone() && request.resultCode != 10000) {
                    fetchNotices();
                }
            }
        });
        AppManager.getInstance().getUserModel().loadNotices(this, request);
    }

    /**
     * Goes through the notices one dialog at a time. Any index before the last shows a Next button
     * that opens index + 1; the last shows OK, which then calls fetchNotices. With three notices
     * the chain is 0, 1, 2. An empty or missing list goes straight to fetchNotices.
     */
    private void showNotice(final int index) {
        ArrayList<NoticeInfo> noticeInfoList = AppManager.getInstance().getUserModel().getNotices();
        if(noticeInfoList == null || noticeInfoList.isEmpty()) {
            fetchNotices();
        } else {
            if(index >= 0 && index < noticeInfoList.size() - 1) {
                new NoticeDialog.Builder(MainActivity.this)
                        .setTitle(noticeInfoList.get(index).getTitle())
                        .setContent(noticeInfoList.get(index).getMsg())
                        .setPositiveButton(R.string.notice_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showNotice(index + 1);
                            }
                        })
                        .show();
            } else if(index >=0 && index == noticeInfoList.size() - 1) {
                new NoticeDialog.Builder(MainActivity.this)
                        .setTitle(noticeInfoList.get(index).getTitle())
                        .setContent(noticeInfoList.get(index).getMsg())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                fetchNotices();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Video chat counts as supported if the skin enables it for the product type of any watch in
     * the list; if none does, the presenter is logged out. Unless forced, an existing LOGINED IM
     * status ends the check. Credentials that are present and not "unknown" go straight to
     * loginVideoChat; otherwise loginSignaling fetches a token first.
     */
    private void loginIm(boolean force) {
        List<WatchInfo> watchInfoList = AppManager.getInstance()
                .getWatchManagerModel().getWatchList();
        boolean supportVideoChat = false;
        for(WatchInfo watchInfo : watchInfoList) {
            if(AppManager.getInstance().getWatchSkinModel()
                    .isShowChatSendVideoChat(this, watchInfo.getProductType())) {
                supportVideoChat = true;
                break;
            }
        }
        if(supportVideoChat) {
            if (NIMClient.getStatus() == StatusCode.LOGINED && !force) {
                return;
            } else {
                String videoClientId = AppManager.getInstance().getUserModel()
                        .getUser().getVideoClientId();
                String videoClientToken = AppManager.getInstance().getUserModel()
                        .getUser().getVideoClientToken();
                if(!TextUtils.isEmpty(videoClientId) &&
                        !videoClientId.equals("unknown") &&
                        !TextUtils.isEmpty(videoClientToken) &&
                        !videoClientToken.equals("unknown")) {
                    loginVideoChat();
                } else {
                    loginSignaling();
                }
            }
        } else {
            AppManager.getInstance().getVideoChatPresenter().logout2();
        }
    }

    /**
     * On success, any queued retry is cancelled. Failure code 302 goes through loginSignaling,
     * which requests a token and on result code 10000 calls this method again. Codes 415 and 408
     * retry after 120000 ms, that is two minutes. Other codes and exceptions only clear the busy
     * flag.
     */
    private void loginVideoChat() {
        if(videoLoginBusy) {
            return;
        }
        videoLoginBusy = true;

        AppManager.getInstance().getVideoChatPresenter().login2(
                new VideoChatManager.LoginCallback() {
                    @Override
                    public void onSuccess2(LoginInfo loginInfo) {
                        videoLoginBusy = false;
                        handler.removeCallbacks(retryVideoLoginTask);
                    }

                    @Override
                    public void onFailed2(int code) {
                        videoLoginBusy = false;

                        switch(code) {
                            case 302:
                                loginSignaling();
                                break;
                            case 415:
                            case 408:
                                handler.postDelayed(retryVideoLoginTask, 120000);
                                break;
                        }
                    }

                    @Override
                    public void onException2() {
                        videoLoginBusy = false;
                    }
                });
    }

    /**
     * Requests the video-chat token with argument 1. When done, the busy flag is cleared and the
     * pending retry cancelled. Result code 10000 continues to loginVideoChat, 10002 stops, and any
     * other code retries in 60000 ms.
     */
    private void loginSignaling() {
        if(imLoginBusy) {
            return;
        }
        imLoginBusy = true;

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if(request.isDone()) {
                    imLoginBusy = false;
                    handler.removeCallbacks(retryImLoginTask);

                    if(request.resultCode == 10000) {
                        loginVideoChat();
                    } else if(request.resultCode != 10002) {
                        handler.postDelayed(retryImLoginTask, 60000);
                    }
                }
            }
        });

        AppManager.getInstance().getVideoChatModel().requestVideoChatToken(
                request, 1);
    }

    /**
     * Takes a View, like the other onXxxClicked handlers here, and only forwards to
     * showContactOptions.
     */
    public void onCallClicked(View v) {
        showContactOptions();
    }

    /**
     * Opens the contacts screen with no extras.
     */
    public void onContactsClicked(View view) {
        Intent intent = new Intent(MainActivity.this, ContactsActivity.class);
        startActivity(intent);
    }

    public void onClassTimeClicked(View view) {
        Intent intent = new Intent(MainActivity.this, ClassTimeActivity.class);
        startActivity(intent);
    }

    /**
     * Locate button of the location page: shows the location tab, index 1.
     */
    public void openLocatePage() {
        // The default setCurrentItem scrolls smoothly. The page-change listener from initTabs then
        // selects the matching tab.
        viewPager.setCurrentItem(1);
    }

    /**
     * Track button of the location page: same flow as the track function entry.
     */
    public void openTrackPage() {
        onTrackClicked();
    }

    /**
     * Tools button of the location page: shows the mine tab, index 3, which lists the watch's
     * functions.
     */
    public void openToolsPage() {
        viewPager.setCurrentItem(3);
    }

    /**
     * Shows or hides the top bar. The location page hides it while its error page shows.
     */
    public void setHeaderVisible(boolean visible) {
        // Hiding uses GONE, so the bar also gives up its layout space.
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns swiping between pages on or off. Tab taps switch pages either way.
     */
    public void setSwipeEnabled(boolean enabled) {
        // initTabs turns swiping off at startup, so this is the only place it is turned back on.
        viewPager.setScrollEnabled(enabled);
    }

    /**
     * Called by SelectPhoneDialog with the number picked from its list; opens the dialer with it.
     */
    public void selectPhone(String phone) {
        dialPhone(phone);
    }

    /**
     * True when a loaded repair order has status code 2: the mine tab's badge and its repair
     * orders row show it.
     */
    public boolean hasUnreadRepairOrder() {
        // A missing list returns false. The loop stops at the first order whose status code is 2,
        // so any number of such orders counts as one.
        List<RepairOrderInfo> repairOrderInfoList =
                AppManager.getInstance().getAfterSaleModel().getRepairOrderList();
        if(repairOrderInfoList != null) {
            for(RepairOrderInfo repairOrderInfo : repairOrderInfoList) {
                if(repairOrderInfo.getStatusCode() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the skin enables after-sale repair, or when any repair orders are loaded, so
     * orders loaded for a skin without that flag still count.
     */
    public boolean hasPendingRepairOrders() {
        boolean watchableRepairOrders = AppManager.getInstance().getWatchSkinModel()
                .isShowAftersaleRepair(this);
        List<RepairOrderInfo> repairOrderInfoList =
                AppManager.getInstance().getAfterSaleModel().getRepairOrderList();
        return watchableRepairOrders ||
                (repairOrderInfoList != null && !repairOrderInfoList.isEmpty());
    }

    /**
     * Returns false while the config model has no watch config. Only a power-save mode of exactly
     * 1 returns true.
     */
    private boolean isPowerSaveMode() {
        return AppManager.getInstance()
                .getWatchConfigModel().getWatchConfig() != null
                && AppManager.getInstance()
                .getWatchConfigModel().getWatchConfig()
                .getPowerSaveMode() == 1;
    }

    /**
     * In power-save mode the user first sees a tip built from function_switch_tip with the
     * location string filled in. The tip does not block: OK still opens the track screen, and a
     * dialog dismissed some other way opens nothing.
     */
    public void onTrackClicked() {
        if(isPowerSaveMode()) {
            String messageFormat = getString(R.string.function_switch_tip);
            String message = String.format(messageFormat, getString(R.string.location));
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.tip)
                    .setMessageText(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this,
                                    TrackActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent(this, TrackActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The same flow as onTrackClicked, but with the fence string in the tip and the fence screen
     * as target. Here the dialog is dismissed before the activity starts.
     */
    public void onFenceClicked() {
        if(isPowerSaveMode()) {
            String messageFormat = getString(R.string.function_switch_tip);
            String message = String.format(messageFormat, getString(R.string.fence));
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.tip)
                    .setMessageText(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(
                                    MainActivity.this, ElectronicFenceActivity.class);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent(this, ElectronicFenceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Compares the stored accepted versions (asv, asv2) with the skin's current ones (usv, usv2).
     * If either needs an update according to VersionComparator, a dialog with two tappable links
     * is shown. Accepting stores the versions, and rejecting closes every tracked activity.
     */
    private void showAgreementDialog() {
        if(agreementShown) {
            return;
        }

        final String asv = PreferenceUtil.getString(
                "APP_SP_KEY_SERVICE_AGREEMENT_VERSION",
                "");
        final String usv = AppManager.getInstance().getWatchSkinModel()
                .getServiceAgreementVersion(this);
        final String asv2 = PreferenceUtil.getString(
                "APP_SP_KEY_PRIVACY_POLICY_VERSION",
                "");
        final String usv2 = AppManager.getInstance().getWatchSkinModel()
                .getPrivacyPolicyVersion(this);
        if(VersionComparator.needsUpdate(asv, usv) ||
                VersionComparator.needsUpdate(asv2, usv2)) {
            SpannableString span = new SpannableString(getString(R.string.agreement_tip));
            // The clickable ranges are fixed character offsets into agreement_tip, 42 to 50 and 51
            // to 57. They must track that string's text, and setSpan throws if an offset runs past
            // its length.
            span.setSpan(new ClickableSpan(){
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(MainActivity.this, H5Activity.class);
                            intent.putExtra("INTENT_KEY_TITLE",
                                    getString(R.string.service_agreement));
                            intent.putExtra("INTENT_KEY_URL",
                                    "https://help.example/app_embed_page/pages/independence_page/service_agreement.html");
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_14));
                            ds.setColor(getResources().getColor(R.color.btn_enable));
                            ds.setUnderlineText(false);
                        }
                    },
                    42, 50,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new ClickableSpan(){
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(MainActivity.this, H5Activity.class);
                            intent.putExtra("INTENT_KEY_TITLE",
                                    getString(R.string.privacy_policy));
                            intent.putExtra("INTENT_KEY_URL",
                                    "https://help.example/app_embed_page/pages/independence_page/privacy_policy.html");
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_14));
                            ds.setColor(getResources().getColor(R.color.btn_enable));
                            ds.setUnderlineText(false);
                        }
                    },
                    51, 57,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            new CommonDialog.AlertDialogBuilder(MainActivity.this)
                    .setTitle(R.string.agreement_dialog_title)
                    .setMessageText(span)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            // The versions the app knows now: the app config may have arrived
                            // since the dialog was shown.
                            PreferenceUtil.putString("APP_SP_KEY_SERVICE_AGREEMENT_VERSION",
                                    AppManager.getInstance().getWatchSkinModel()
                                            .getServiceAgreementVersion(MainActivity.this));
                            PreferenceUtil.putString("APP_SP_KEY_PRIVACY_POLICY_VERSION",
                                    AppManager.getInstance().getWatchSkinModel()
                                            .getPrivacyPolicyVersion(MainActivity.this));
                        }
                    })
                    .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            ActivityTracker.finishAll();
                        }
                    })
                    .show();
            // Set after show() whether the user later accepts or rejects. Rejecting ends the app
            // anyway, so no later call has to show the dialog again in that case.
            agreementShown = true;
        }
    }

    /**
     * On mobile data it walks every interface address, skipping loopback and link-local ones, and
     * flags the first one isIpv6Address accepts; break leaves only the inner loop, but the flag
     * stays set. On Wi-Fi it converts the WifiInfo address to text and runs the same test. A
     * flagged result is reported to the server and the user sees a warning.
     */
    private void checkLocalNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean hasLocalNetwork = false;
        if(networkInfo != null && networkInfo.isConnected()) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr =
                             intf.getInetAddresses();
                             enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()
                                    && !inetAddress.isLinkLocalAddress()) {
                                if(isIpv6Address(inetAddress.getHostAddress())) {
                                    hasLocalNetwork = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                String ip = intToIp(ipAddress);
                if(isIpv6Address(ip)) {
                    hasLocalNetwork = true;
                }
            }
        }

        if(hasLocalNetwork) {
            AppManager.getInstance().getSharedModel().reportIpv6(
                    new TokenRequest());

            new CommonDialog.AlertDialogBuilder(MainActivity.this)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.ipv6_warn)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Builds the dotted string from the lowest byte up. 0x0100A8C0 gives 192.168.0.1. The 0xFF
     * masks remove the sign bits that >> carries in for negative values.
     */
    private String intToIp(int i) {

        return (i & 0xFF)
                + "." + ((i >> 8) & 0xFF)
                + "." + ((i >> 16) & 0xFF)
                + "." + ((i >> 24) & 0xFF);
    }

    /**
     * The first pattern needs two to seven colon-terminated groups of up to four hex digits, then
     * one final group. The second rejects text starting with "::", "fc", "fd" or "fe", in lower
     * case as written. Example: 2001:db8::1 passes both checks and returns true; fe80::1 and
     * fd00::1 return false.
     */
    private boolean isIpv6Address(String address) {
        Pattern r = Pattern.compile("^([0-9A-Fa-f]{0,4}:){2,7}([0-9A-Fa-f]{0,4})$");
        Matcher m = r.matcher(address);
        if(m.find()) {
            Pattern r2 = Pattern.compile("^((::)|(fc)|(fd)|(fe)).*");
            Matcher m2 = r2.matcher(address);
            return !m2.find();
        } else {
            return false;
        }
    }

    /**
     * For an admin of the current watch, the data upgrade is requested when the watch id is not
     * found in the stored list string. The statistics report fetch runs in every case.
     */
    private void checkContactsUpgrade() {
        WatchInfo activeWatch = AppManager.getInstance()
                .getWatchManagerModel().getCurrentWatch();
        if(activeWatch != null && activeWatch.isAdmin()) {
            String list = PreferenceUtil.getString("APP_SP_KEY_HAS_UPGRADE_CONTACTS_WATCH_ID_LIST", "");
            if(!list.contains(activeWatch.getId())) {
                AppManager.getInstance().getWatchManagerModel()
                        .upgradeWatchData(new TokenRequest(), activeWatch.getId());
            }
        }
        AppManager.getInstance().getStatModel()
                .fetchReport(new TokenRequest());
    }

    /**
     * The step has no Getting check. Once isDone reports true, whatever the result code, it goes
     * on to load contacts and check for pending contact requests.
     */
    private void requestMsgNotifications() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.isDone()) {
                    requestMsgNotificationList();
                }
            }
        });
        AppManager.getInstance().getMsgModel().requestUnreadMsg(request);
    }

    /**
     * After contacts load, for an admin of the current watch only, it looks at notifications of
     * event type 23. It parses each one's data JSON and the nested eventdata string, and collects
     * ids of unread entries (state 0) whose eventtype is 25. Any such ids bring up a dialog, and
     * both buttons mark all of them read.
     */
    private void requestMsgNotificationList() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.isDone()) {
                    WatchInfo watchInfo = AppManager.getInstance()
                            .getWatchManagerModel().getCurrentWatch();
                    if(watchInfo != null && watchInfo.isAdmin()) {
                        List<Integer> eventTypeList = new ArrayList<Integer>();
                        eventTypeList.add(23);
                        List<MsgInfo> msgInfoList = AppManager.getInstance().getSharedListModel()
                                .getMsgNotifications(watchInfo.getId(), eventTypeList);
                        final List<String> msgIdList = new ArrayList<String>();
                        for(MsgInfo msgInfo : msgInfoList) {
                            if(!TextUtils.isEmpty(msgInfo.getData())) {
                                // eventdata is itself a JSON string inside data, so it is parsed a
                                // second time. A null result from that parse skips the message.
                                JSONObject data = JSONObject.parseObject(msgInfo.getData());
                                JSONObject eventData = JSONObject.parseObject(
                                        data.getString("eventdata"));
                                if(eventData != null) {
                                    if(eventData.getIntValue("eventtype") == 25 &&
                                            msgInfo.getState() == 0) {
                                        msgIdList.add(msgInfo.getId());
                                    }
                                }
                            }
                        }

                        if(msgIdList.size() > 0) {
                            new CommonDialog.AlertDialogBuilder(MainActivity.this)
                                    .setTitle(R.string.contact_addition)
                                    .setMessageText(getString(R.string.allow_to_add_friends,
                                            watchInfo.getName(), watchInfo.getWatchPhoneNum()))
                                    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                            markMessagesRead(msgIdList);
                                            Intent intent = new Intent(MainActivity.this,
                                                    ContactsActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                            markMessagesRead(msgIdList);
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });

        AppManager.getInstance()
                .getContactsModel().fetchContacts(request);
    }

    /**
     * Marks each id read one by one in the shared list model, which also lowers the unread counts
     * the badges use.
     */
    private void markMessagesRead(List<String> msgIdList) {
        for(String id : msgIdList) {
            AppManager.getInstance().getSharedListModel().markMsgReadById(id);
        }
    }

    /**
     * Holds three parallel lists indexed by page position: fragment, tab icon and tab title, which
     * must stay the same length and order. Other code depends on these positions: 0 for the home
     * badge, 1 for openLocatePage, 2 for the chat badge and unread refresh, and 3 for the mine
     * badge, onNewIntent and openToolsPage.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private List<Integer> tabTitleRes;
        private List<Integer> tabIconRes;
        private List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            // The fragments are created once in the constructor, and getItem returns the same
            // instance for a position each time.
            List<Fragment> fragmentList = new ArrayList<>();
            fragmentList.add(new HomeFragment());
            fragmentList.add(new WatchLocationFragment());
            fragmentList.add(new GroupListFragment());
            fragmentList.add(new HomeFragment2());
            fragments = fragmentList;

            List<Integer> iconList = new ArrayList<>();
            iconList.add(R.drawable.home);
            iconList.add(R.drawable.contacts);
            iconList.add(R.drawable.chat);
            iconList.add(R.drawable.more);
            tabIconRes = iconList;

            List<Integer> list = new ArrayList<>();
            list.add(R.string.home);
            list.add(R.string.contacts);
            list.add(R.string.chat);
            list.add(R.string.mine);
            tabTitleRes = list;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * The count comes only from the fragment list, so icons and titles must have an entry for
         * every fragment.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        public int getTabIconRes(int position) {
            return tabIconRes.get(position);
        }

        public int getTabTitleRes(int position) {
            return tabTitleRes.get(position);
        }
    }
}
