/*
 * Shows the selected watch's last known position on a map, with address, location type and fix
 * time below it, and lets the user ask the watch for a fresh fix. refreshWatchView draws the
 * cached status without any network call. refreshLocation sends a TokenRequest, kept per watch id
 * in watchRequests, and its completion step saves the returned status and starts a reverse geocode
 * whose callback fills the texts. When the watch reports it still needs refreshing, pollLocation
 * repeats every 5 seconds for up to two minutes, and it ignores its results while a manual request
 * for that watch is pending. One Handler runs the poll, the 30-second time-label refresh, the
 * progress ring and the deferred map padding, while Rx subscriptions keyed by toString() react to
 * watch, watch-list, map-type and product-config changes until onDestroyView.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Map.AddressComponentInfo;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.CustomView.CustomCircleProgressView;
import com.obsalin.watch2.Iflytek.UI.CustomView.ResRequestErrorPage;
import com.obsalin.watch2.Iflytek.UI.Map.MapController;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 手表定位界面
 */
public class WatchLocationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * contentLayout and errorPage are shown one at a time by updateControlVisibility, and
     * setUserVisibleHint reads contentLayout's visibility to decide whether the activity header is
     * shown.
     */
    private FrameLayout contentLayout;
    /**
     * errorPanel becomes visible when a refresh request ends with an error code and is hidden
     * again after a result of 10000, 10005 or 10008.
     */
    private LinearLayout errorPanel;
    /**
     * The measured height of bottomPanel decides the map's bottom padding in adjustMapPadding.
     */
    private RelativeLayout bottomPanel;
    /**
     * errorPage's state (loading or retry) comes from updateErrorPage, and its retry button asks
     * for the current watch's product config again.
     */
    private ResRequestErrorPage errorPage;

    /** 地图容器 */
    private FrameLayout mapContainer;
    /** 刷新容器 */
    private FrameLayout refreshButton;
    /** 错误文本 */
    private TextView errorText;
    /** 地址文本 */
    private TextView addressText;
    /** 位置类型和详细地址文本 */
    private TextView detailText;
    /** 时间文本 */
    private TextView timeText;
    /** 楼层文本 */
    private TextView floorText;
    /** 地图模式按钮 */
    private ImageView mapModeButton;
    /** 导航按钮 */
    private ImageView navigateButton;
    /** 定位按钮 */
    private ImageView locateButton;
    /** 足迹按钮 */
    private ImageView trackButton;
    /** 工具按钮 */
    private ImageView toolsButton;
    /** 刷新进度条 */
    private CustomCircleProgressView progressView;
    /** 刷新图标 */
    private ImageView refreshIcon;
    /** 地图类型按钮 */
    private ImageView mapTypeButton;

    /** 每个手表对应的定位请求对象 */
    private HashMap<String, TokenRequest> watchRequests = new HashMap<>();
    /** 处理消息的handler */
    private Handler uiHandler = new Handler();
    /** 轮询定位任务对象 */
    private PollRunnable pollTask = new PollRunnable();
    /** 上次提示 */
    private String lastHint = "";
    /** 气泡是否正在显示 */
    private boolean centerOnNextLocation = true;
    /** 是否切换地图对话框已经显示过 */
    private boolean switchDialogShown = false;
    /** 手表时间文本的自动刷新任务 */
    private TimeRefreshRunnable timeTask = new TimeRefreshRunnable();
    /** 刷新位置动画任务实例 */
    private ProgressRunnable progressTask = new ProgressRunnable();

    /** 地图控制器对象 */
    private MapController mapController;
    /** 地图标记 */
    private Object locationMarker;
    /** 地理编码回调 */
    private MapController.GeoCodeCallback geoCallback;
    /** 手表状态信息 */
    private WatchStatusInfo watchStatus;
    /** 开始轮询的时间 */
    private long lastRefreshTime;
    /** 手表定位时间，毫秒 */
    private long lastGpsTime;
    /** 刷新按钮的旋转动画 */
    private Animation rotateAnimation;

    /**
     * Builds the view, wires the buttons, the map controller, the geocode callback and the
     * subscriptions, and then renders the cached status. The host activity must be a MainActivity,
     * because it is cast directly here and in the button handlers. The map controller is created
     * before updateMapModeIcon and refreshWatchView, which both use it. timeTask is posted once at
     * the end and reposts itself every 30 seconds until onDestroyView removes it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watchlocation, container, false);
        contentLayout = view.findViewById(R.id.fl_content);
        errorPanel = view.findViewById(R.id.ll_errorlayout);
        bottomPanel = view.findViewById(R.id.rl_bottom_layout);
        errorPage = view.findViewById(R.id.rl_errorpage);
        errorPage.setBtnRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no watch is selected, the retry button does nothing.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
                if (watchInfo != null) {
                    AppManager.getInstance().getWatchSkinModel().requestProductConfig(getActivity(), watchInfo.getProductType());
                }
            }
        });

        // 用来获取状态栏的高度，然后去设置
        MainActivity mainActivity = (MainActivity) getActivity();
        // The button panel sits below the status bar plus a height52 strip, while the error page
        // is offset by the status bar only. For example, a 72 px status bar and a 156 px height52
        // give the button panel a 228 px top margin and the error page a 72 px one.
        int topHeight = (int) mainActivity.getStatusBarHeight();
        int bottomHeight = getResources().getDimensionPixelOffset(R.dimen.height52);
        RelativeLayout buttonPanel = view.findViewById(R.id.rl_buttonpanel);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) buttonPanel.getLayoutParams();
        layoutParams.topMargin = topHeight + bottomHeight;
        buttonPanel.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorPage.getLayoutParams();
        params.topMargin = topHeight;
        errorPage.setLayoutParams(params);

        mapContainer = view.findViewById(R.id.fl_map_view_container);
        refreshButton = view.findViewById(R.id.fl_refresh);
        errorText = view.findViewById(R.id.tv_personiteminfo);
        addressText = view.findViewById(R.id.tv_personitemperson);
        detailText = view.findViewById(R.id.tv_personitemphone);
        timeText = view.findViewById(R.id.tv_personitemtime);
        floorText = view.findViewById(R.id.tv_floor);
        mapModeButton = view.findViewById(R.id.iv_mapmodeimg);
        navigateButton = view.findViewById(R.id.iv_navigation);
        locateButton = view.findViewById(R.id.iv_locate);
        trackButton = view.findViewById(R.id.iv_track);
        toolsButton = view.findViewById(R.id.iv_tool);
        progressView = view.findViewById(R.id.crpv_refreshprogress);
        refreshIcon = view.findViewById(R.id.iv_refreshicon);
        mapTypeButton = view.findViewById(R.id.iv_maptypeimg);

        mapModeButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        trackButton.setOnClickListener(this);
        toolsButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);

        // 初始化地图控制器
        mapController = new MapController(AppManager.getInstance().getMapModel().getMapType(), getActivity());
        // The controller gets its onCreate before any listener is registered or any overlay is
        // drawn. Its later lifecycle calls are forwarded from onResume, onPause and onDestroyView.
        mapController.onCreate(savedInstanceState, mapContainer);
        // 注册地图的点击事件
        mapController.setMapClickListener(new MapController.MapClickListener() {
            @Override
            public void onMapClick() {
                // 判断是否有室内地图的标记物和楼层
                updateIndoorFloor();
            }
        });
        // 注册地图标记的点击事件
        mapController.setMarkerClickListener(new MapController.MapMarkerClickListener() {
            @Override
            public void onMarkerClick(Object marker) {
                // 气泡正在显示则隐藏，否则重新显示
                if (centerOnNextLocation) {
                    // showBubble sets centerOnNextLocation to true and this branch sets it to
                    // false, so the flag tracks whether the bubble is visible and each tap on the
                    // marker toggles it. Showing the bubble again uses lastHint, and showBubble
                    // ignores empty text, so after a plain successful fix (lastHint "") a tap
                    // shows nothing.
                    centerOnNextLocation = false;
                    mapController.hideInfoWindow(marker);
                } else {
                    showBubble(marker, lastHint, 0);
                }
            }
        });
        // 设置地理编码回调
        geoCallback = new MapController.GeoCodeCallback() {
            @Override
            public void onGeoCodeResult(int resultCode, String resultDescription, LocalLatLng coordinate, GeoCodeResultInfo geoCodeResultInfo) {
                // Results are dropped when the fragment is detached, or when a manual request for
                // the current watch is still pending. The coordinate check that follows also drops
                // results for a position other than the one in watchStatus, such as a geocode
                // started for an older fix that finishes after a newer status replaced it. The
                // coordinates are compared within a fixed tolerance rather than for exact double
                // equality.
                if (!isAdded() || !isWatchRequestIdle(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
                    return;
                }

                // 只有坐标没有变化才显示地址
                if (watchStatus != null && !(Math.abs(coordinate.getLat() - watchStatus.getFormatLat()) > 9.9999998245167e-15)
                        && !(Math.abs(coordinate.getLng() - watchStatus.getFormatLng()) > 9.9999998245167e-15)) {
                    // 重绘位置标记
                    drawLocationMarker(watchStatus.getFormatLat(), watchStatus.getFormatLng(), watchStatus.getAccuracy(), false);

                    // The finish code was copied from the request's result code in
                    // refreshLocation. Codes 10005 and 10008 keep a permanent warning bubble and
                    // store it as lastHint, so later redraws show it again. Any other code shows a
                    // 3-second bubble and clears lastHint.
                    if(watchStatus.getFinishCode() == 10005) {
                        showBubble(locationMarker, getString(R.string.info_hitshieldarea), 0);
                        lastHint = getString(R.string.info_hitshieldarea);
                    } else if (watchStatus.getFinishCode() == 10008) {
                        showBubble(locationMarker, getString(R.string.info_lowbattery), 0);
                        lastHint = getString(R.string.info_lowbattery);
                    } else {
                        showBubble(locationMarker, getString(R.string.label_currentai), 3000);
                        lastHint = "";
                    }

                    // For geocode result 12, or 16 and 17, the address shows the no-address label
                    // and the detail ends with the code and description in brackets, for example
                    // "[12][description]". Those branches neither save the status nor offer a map
                    // switch, so watchStatus keeps whatever geocode info it already had.
                    String address, detail;
                    if (resultCode == 12) {
                        // 地理编码错误
                        // 设置地址
                        address = getString(R.string.label_noaddressinfo);
                        // 设置位置描述
                        detail = buildLocationTypeText(watchStatus) + " | " + getString(R.string.info_stringcompact)
                                + String.format("[%1$s][%2$s]", String.valueOf(resultCode), resultDescription);
                    } else if (resultCode == 16 || resultCode == 17) {
                        // 结果异常
                        // 设置地址
                        address = getString(R.string.label_noaddressinfo);
                        // 设置位置描述
                        detail = buildLocationTypeText(watchStatus) + " | " + ErrorMessages.getMessage(getActivity(), resultCode)
                                + String.format("[%1$s][%2$s]", String.valueOf(resultCode), resultDescription);
                    } else {
                        // 设置地址
                        address = buildAddressText(geoCodeResultInfo);
                        // 设置详细地址
                        detail = buildLocationTypeText(watchStatus) + " | " + geoCodeResultInfo.getSimpleAddress()
                                + " ("+ String.format(getString(R.string.unit_accuracyformatstring), watchStatus.getAccuracy()) +")";
                        // 保存地理编码信息
                        watchStatus.setGeoCodeResultInfo(geoCodeResultInfo);
                        // 判断是否有切换地图的对话框
                        maybeShowSwitchMapDialog(geoCodeResultInfo);
                        // 保存当前的手表状态信息
                        AppManager.getInstance().getWatchConfigModel().saveWatchStatus(watchStatus);
                    }
                    addressText.setText(address);
                    detailText.setText(detail);

                    // 设置时间文本
                    lastGpsTime = watchStatus.getGpsTime() * 1000L;
                    // gpsTime is in seconds and is scaled to milliseconds to match Calendar time,
                    // so a gpsTime of 1000 becomes 1,000,000. lastGpsTime also feeds the 3-minute
                    // auto-refresh checks, the 5-minute navigation warning and the expired time
                    // style.
                    timeText.setText(DateUtil.formatTime(getActivity(), lastGpsTime));
                    timeText.setVisibility(View.VISIBLE);
                    updateTimeColor();

                    // 调整地图内边距
                    adjustMapPadding();
                }
            }
        };

        // The animation turns the refresh icon once every 500 ms around its own centre, repeating
        // without end at a constant speed. ProgressRunnable.start starts it and the ring's
        // completion clears it.
        rotateAnimation = new RotateAnimation(
                0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // 订阅各个事件
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                // On a watch switch, visibility is updated first for the new watch's product
                // config, and then its cached status is drawn. Drawing also resets lastGpsTime to
                // the new watch's fix, or to 0 when it has none, so the 3-minute check measures
                // the new watch and always refreshes a watch with no fix.
                updateControlVisibility();
                refreshWatchView();
                long now = Calendar.getInstance().getTimeInMillis();
                // 定位更新间隔时间超过3分钟，自动请求一次定位
                if (now - lastGpsTime > 3 * 60 * 1000) {
                    refreshLocation(false);
                }
            }
        });
        // Every subscription is registered under this fragment's toString(), so
        // SubscriptionManager.removeAll(toString()) in onDestroyView drops them together.
        SubscriptionManager.add(toString(), subscription);
        subscription = AppManager.getInstance().getWatchManagerModel().getWatchListChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                // A change to the watch list discards tracked requests for watches that are no
                // longer in it.
                pruneWatchRequests();
            }
        });
        SubscriptionManager.add(toString(), subscription);
        subscription = AppManager.getInstance().getMapModel().mapTypeChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer mapType) {
                // The controller switches to the type the model now reports, not to the emitted
                // value. After that the mode icon and the marker are redrawn for the new map.
                mapController.switchMapType(AppManager.getInstance().getMapModel().getMapType());
                updateMapModeIcon();
                refreshWatchView();
            }
        });
        SubscriptionManager.add(toString(), subscription);
        subscription = AppManager.getInstance().getWatchSkinModel().getProductConfigSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                updateControlVisibility();
            }
        });
        SubscriptionManager.add(toString(), subscription);
        subscription = AppManager.getInstance().getWatchSkinModel().getRequestSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                updateErrorPage();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        // 初始化地图
        updateMapModeIcon();
        // 初始化手表位置
        refreshWatchView();
        // 过滤已删除手表的请求
        pruneWatchRequests();
        // 更新控件
        updateControlVisibility();
        // 更新异常界面
        updateErrorPage();
        // 启动定时任务
        uiHandler.post(timeTask);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mapController.onResume();
        // 定位超过3分钟则自动刷新
        if (getUserVisibleHint()) {
            // This runs only while the tab is visible. A fix older than 3 minutes (180,000 ms)
            // starts a silent refresh, for example one 200,000 ms old, and a lastGpsTime of 0
            // always does.
            long now = Calendar.getInstance().getTimeInMillis();
            if (now - lastGpsTime > 3 * 60 * 1000) {
                refreshLocation(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mapController.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The subscriptions, the map and the Handler's poll and time tasks are all released with
        // the view, so none of them touches the discarded views later.
        SubscriptionManager.removeAll(toString());
        mapController.onDestroy();
        uiHandler.removeCallbacks(pollTask);
        uiHandler.removeCallbacks(timeTask);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getView() is checked because this can be called before onCreateView has assigned the
        // view fields. The header follows whichever of content or error page is showing, and then
        // the cached status is redrawn before the same 3-minute refresh check used in onResume.
        if (isVisibleToUser && getView() != null) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                ((MainActivity)getActivity()).setHeaderVisible(true);
            } else {
                ((MainActivity)getActivity()).setHeaderVisible(false);
            }

            // 刷新手表位置信息
            refreshWatchView();
            long now = Calendar.getInstance().getTimeInMillis();
            // 根据条件更新定位
            if (now - lastGpsTime > 3 * 60 * 1000) {
                refreshLocation(false);
            }
        }
    }

    /**
     * 更新地图图标
     */
    private void updateMapModeIcon() {
        // Each call sets the zoom one level below the controller's current level. The icon then
        // shows the mode the button will switch to: mode 20 shows the 3D icon and mode 21 the
        // normal one, matching the toggle in onClick.
        mapController.setZoomLevel(mapController.getZoomLevel() - 1);
        // 更改地图模式图标
        switch (mapController.getMapMode()) {
            case 20:
                mapModeButton.setImageResource(R.drawable.ic_mapmodel_3d);
                break;
            case 21:
                mapModeButton.setImageResource(R.drawable.ic_mapmodel_normal);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新手表位置界面
     */
    private void refreshWatchView() {
        // Redraws from the cached status without a network request. A status with location type 0
        // counts the same as no status: the map moves to the model's default coordinate, overlays
        // are cleared, locationMarker becomes null so later showBubble calls do nothing, and
        // lastGpsTime becomes 0.
        mapController.refreshMap();
        // 加载手表的状态信息
        watchStatus = AppManager.getInstance().getWatchConfigModel().getCurrentWatchStatus();
        if (watchStatus != null && watchStatus.getLocationType() != 0) {
            // 手表存在状态信息
            // 画位置标记
            Double lat = watchStatus.getFormatLat();
            Double lng = watchStatus.getFormatLng();
            drawLocationMarker(lat, lng, watchStatus.getAccuracy(), false);
            // 显示气泡
            showBubble(locationMarker, lastHint, 0);
            // When the cached geocode result has a non-empty simple address, the full address and
            // detail lines are rebuilt from it. Otherwise placeholders are shown. The time label
            // is set from gpsTime in both cases.
            if (watchStatus.getGeoCodeResultInfo() != null
                    && !TextUtils.isEmpty(watchStatus.getGeoCodeResultInfo().getSimpleAddress())) {
                // 设置地址
                addressText.setText(buildAddressText(watchStatus.getGeoCodeResultInfo()));
                // 设置位置描述
                String detail = buildLocationTypeText(watchStatus) + " | "
                        + watchStatus.getGeoCodeResultInfo().getSimpleAddress()
                        + " (" + String.format(getString(R.string.unit_accuracyformatstring), watchStatus.getAccuracy()) + ")";
                detailText.setText(detail);
                // 设置时间文本
                lastGpsTime = watchStatus.getGpsTime() * 1000L;
                timeText.setText(DateUtil.formatTime(getActivity(), lastGpsTime));
                timeText.setVisibility(View.VISIBLE);
                updateTimeColor();
            } else {
                // 设置地址
                addressText.setText(R.string.label_noaddressinfo);
                // 设置位置描述
                detailText.setText(R.string.reversegecoding);
                // 设置时间文本
                lastGpsTime = watchStatus.getGpsTime() * 1000L;
                timeText.setText(DateUtil.formatTime(getActivity(), lastGpsTime));
                timeText.setVisibility(View.VISIBLE);
                updateTimeColor();
            }
        } else {
            // 手表不存在手表状态信息
            mapController.moveTo(new LocalLatLng(
                    AppManager.getInstance().getMapModel().defaultLat, AppManager.getInstance().getMapModel().defaultLng, AppManager.getInstance().getMapModel().defaultCoordType));
            mapController.clearOverlays();
            locationMarker = null;
            lastGpsTime = 0;
            // 设置地址栏
            addressText.setText(R.string.currentwatchinvalid);
            // 设置描述栏
            detailText.setText(R.string.currentwatchinvalidact);
            // 隐藏时间栏
            timeText.setVisibility(View.GONE);
            // 隐藏楼层栏
            floorText.setVisibility(View.GONE);
        }

        // This runs in both branches, because the new texts can change the bottom panel's height.
        adjustMapPadding();
    }

    /**
     * 更新控件可见性
     */
    private void updateControlVisibility() {
        // When the current watch's product config is unavailable, the whole content is replaced by
        // errorPage. The header is changed only while this tab is visible, so a hidden tab leaves
        // the activity header alone.
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        if (!AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(getActivity(), watchInfo)) {
            contentLayout.setVisibility(View.GONE);
            errorPage.setVisibility(View.VISIBLE);
            if (getUserVisibleHint()) {
                ((MainActivity)getActivity()).setHeaderVisible(false);
            }
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            errorPage.setVisibility(View.GONE);
            if (getUserVisibleHint()) {
                ((MainActivity)getActivity()).setHeaderVisible(true);
            }
            // 判断是否显示定位按钮
            if (AppManager.getInstance().getWatchSkinModel().isLocateAvailable(getActivity())) {
                locateButton.setVisibility(View.VISIBLE);
            } else {
                locateButton.setVisibility(View.GONE);
            }
            // 判断是否显示足迹按钮
            if (!AppManager.getInstance().getWatchSkinModel().isShowTrack(getActivity())
                    && !PreferenceUtil.getBoolean("APP_SP_KEY_IS_SHOW_TRACK", false)) {
                // The track button is hidden only when neither the skin model nor the saved
                // APP_SP_KEY_IS_SHOW_TRACK flag allows it, and either one alone shows it.
                trackButton.setVisibility(View.GONE);
            } else {
                trackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新异常界面
     */
    private void updateErrorPage() {
        // State 0 (loading) while the watch's function config is being fetched, otherwise state 1
        // with the retry hint.
        if (AppManager.getInstance().getWatchSkinModel().isProductConfigLoading()) {
            errorPage.showState(0, getString(R.string.no_watch_bind_msg));
        } else {
            errorPage.showState(1, getString(R.string.addwatch_hint));
        }
    }

    /**
     * Clears every overlay first, so at most one position marker and one accuracy circle exist.
     * The marker is anchored at its horizontal centre and 79% of its height, and it animates only
     * when animate is true and the fragment is visible; both callers in this class pass false. The
     * circle's radius is the reported accuracy, and the circle has a 1-wide stroke. The method
     * ends with updateIndoorFloor, which may rewrite the address text.
     */
    private void drawLocationMarker(double lat, double lng, int accuracy, boolean animate) {
        // 清除标记物
        mapController.clearOverlays();
        // 地图标注的坐标
        LocalLatLng latLng = new LocalLatLng(lat, lng, 11);
        // 画手表定位标记
        locationMarker = mapController.addMarker(
                latLng, BitmapFactory.decodeResource(getResources(), R.drawable.ic_myposition),
                0.5f, 0.79f, (animate && getUserVisibleHint()), 0);
        // 画手表位置精度图
        Object accuracyCircle = mapController.addCircle(
                latLng, accuracy, getResources().getColor(R.color.label_accuracycolor));
        mapController.setStroke(getResources().getColor(R.color.conversation_item_dateheaderbg), 1, accuracyCircle);
        // 重绘地图
        mapController.refreshMap();
        // 更新室内地图的楼层
        updateIndoorFloor();
    }

    /** 更新室内地图的楼层 */
    private void updateIndoorFloor() {
        // Floor handling applies only to indoor fixes with sdkProvider 1, and the floor string
        // must parse as an int. On a parse failure the stack trace is printed, getIndoorFloorText
        // fails the same way, and the floor label ends up hidden. The address is rewritten so that
        // buildAddressText can append the floor name.
        if (watchStatus != null && watchStatus.isIndoor() && watchStatus.getSdkProvider() == 1) {
            try {
                mapController.showIndoorFloor(watchStatus.getIndoorBuildingId(), Integer.parseInt(watchStatus.getIndoorFloor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // 重新设置地址信息
            if (watchStatus.getGeoCodeResultInfo() != null
                    && !TextUtils.isEmpty(watchStatus.getGeoCodeResultInfo().getSimpleAddress())) {
                // 设置地址
                addressText.setText(buildAddressText(watchStatus.getGeoCodeResultInfo()));
                // 更新内边距
                adjustMapPadding();
            }

            String indoorFloorText = getIndoorFloorText();
            if (!TextUtils.isEmpty(indoorFloorText)) {
                floorText.setText(indoorFloorText);
                floorText.setVisibility(View.VISIBLE);
                return;
            }
        }

        floorText.setVisibility(View.GONE);
    }

    /**
     * Asks the controller for the floor name under the same indoor and provider conditions as
     * updateIndoorFloor. It returns null when those conditions fail or when the floor string does
     * not parse, and both updateIndoorFloor and buildAddressText treat null as no floor.
     */
    private String getIndoorFloorText() {
        if (watchStatus != null && watchStatus.isIndoor() && watchStatus.getSdkProvider() == 1) {
            try {
                return mapController.getIndoorFloorName(watchStatus.getIndoorBuildingId(), Integer.parseInt(watchStatus.getIndoorFloor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 显示气泡
     * @param anchor    气泡定位的地图标记物
     * @param text      气泡显示的文本
     * @param duration  气泡显示的时间，毫秒。0为永久
     */
    private void showBubble(Object anchor, String text, long duration) {
        // With a null anchor (no marker drawn) or empty text, nothing is shown and
        // centerOnNextLocation keeps its value.
        if (anchor == null || TextUtils.isEmpty(text)) {
            return;
        }
        // 设置气泡样式和文本
        View bubble = getActivity().getLayoutInflater().inflate(R.layout.popwindow, null);
        TextView textView = bubble.findViewById(R.id.textcache);
        textView.setHorizontallyScrolling(false);
        textView.setText(text);
        // Text equal to one of the three failure or warning strings gets white text on the
        // popwindow2 background, and anything else gets primary text on the normal background. The
        // match is on the resolved string, so a hint must be exactly one of those strings to get
        // the warning style.
        if (text.equals(getString(R.string.fail_tolocate)) || text.equals(getString(R.string.info_lowbattery)) || text.equals(getString(R.string.info_hitshieldarea))) {
            textView.setTextColor(getActivity().getResources().getColor(R.color.white));
            bubble.setBackgroundResource(R.drawable.popwindow2);
        } else {
            textView.setTextColor(getActivity().getResources().getColor(R.color.text_primary));
            bubble.setBackgroundResource(R.drawable.popwindow);
        }
        // The bubble is offset by -100 from the anchor, and a duration of 0 keeps it until it is
        // hidden or replaced.
        mapController.showInfoWindow(anchor, bubble, -100, duration);
        // 标记气泡正在显示
        centerOnNextLocation = true;
    }

    /** 调整地图的内边距 */
    private void adjustMapPadding() {
        // The measurement is posted to the Handler, so it runs after the texts just set have been
        // laid out. A bottom panel taller than height140 pads the map by the excess: for example,
        // a 500 px panel with height140 at 420 px gives 80 px, and a 400 px panel gives 0.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;

                int bottomMargin = getResources().getDimensionPixelOffset(R.dimen.height140);
                int panelHeight = bottomPanel.getHeight();
                if (panelHeight > bottomMargin) {
                    mapController.setBottomPadding(panelHeight - bottomMargin);
                } else {
                    mapController.setBottomPadding(0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mapmodeimg:
                // 切换地图模式
                switch (mapController.getMapMode()) {
                    case 20:
                        mapController.setMapMode(21);
                        mapModeButton.setImageResource(R.drawable.ic_mapmodel_normal);
                        break;
                    case 21:
                        mapController.setMapMode(20);
                        mapModeButton.setImageResource(R.drawable.ic_mapmodel_3d);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.iv_navigation:
                // 导航
                if (watchStatus != null) {
                    // If the fix is older than 5 minutes (300,000 ms), a dialog shows its time and
                    // navigation starts only after OK. Without any status, a dialog only informs
                    // the user.
                    if (Calendar.getInstance().getTimeInMillis() - lastGpsTime > 5 * 60 * 1000) {
                        new CommonDialog.AlertDialogBuilder(getActivity())
                                .setTitle(R.string.dialog_title)
                                .setMessage(getString(R.string.navigatewarn, DateUtil.formatTime(getActivity(), lastGpsTime)))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        openNavigation();
                                    }
                                }).setNegativeButton(R.string.isiv_cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true)
                                .show();
                    } else {
                        openNavigation();
                    }
                } else {
                    new CommonDialog.AlertDialogBuilder(getActivity())
                            .setTitle(R.string.dialog_title)
                            .setMessage(R.string.nogpslocationinfo)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .show();
                }
                break;
            case R.id.iv_locate:
                // 定位按钮
                ((MainActivity)getActivity()).openLocatePage();
                break;
            case R.id.iv_track:
                // 轨迹按钮
                ((MainActivity)getActivity()).openTrackPage();
                break;
            case R.id.iv_tool:
                // 工具按钮
                ((MainActivity)getActivity()).openToolsPage();
                break;
            case R.id.fl_refresh:
                // 刷新
                refreshLocation(true);
                break;
            case R.id.iv_maptypeimg:
                // The map type toggles between 0 and 1 with a toast. Any other value is left
                // unchanged and no toast is shown.
                int mapType = AppManager.getInstance().getMapModel().getMapType();
                switch (mapType) {
                    case 0:
                        AppManager.getInstance().getMapModel().setMapType(1);
                        Toast.makeText(getActivity(), R.string.switchgooglemap, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        AppManager.getInstance().getMapModel().setMapType(0);
                        Toast.makeText(getActivity(), R.string.switchbaidumap, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs a non-null watchStatus; it is called only from the navigation branch after a null
     * check, or from its confirmation dialog. The navigate_keyword_url format is filled with
     * latitude, longitude and the simple address, which is empty without geocode info. If no
     * installed app handles the ACTION_VIEW intent, an error dialog is shown instead.
     */
    private void openNavigation() {
        Double lat = watchStatus.getFormatLat();
        Double lng = watchStatus.getFormatLng();
        String url;
        if(watchStatus.getGeoCodeResultInfo() != null) {
            url = String.format(getActivity().getString(R.string.navigate_keyword_url),
                    String.valueOf(lat), String.valueOf(lng), watchStatus.getGeoCodeResultInfo().getSimpleAddress());
        } else {
            url = String.format(getActivity().getString(R.string.navigate_keyword_url),
                    String.valueOf(lat), String.valueOf(lng), "");
        }
        // 通过Uri获得资源路径
        Uri uri = Uri.parse(url);
        // 启动外部地址，通过Intent过滤器找到支持该连接的软件
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            new CommonDialog.AlertDialogBuilder(getActivity())
                    .setTitle(R.string.title_error)
                    .setMessage(R.string.nonavigatesoftinstalled)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .show();
        }
    }

    /** 过滤掉已经删除的手表的请求 */
    private void pruneWatchRequests() {
        // Builds a new map holding only the entries whose ids are still in the watch list; a null
        // list leaves the map empty. Steps of dropped requests still hold their own request
        // object, while isWatchRequestIdle now reports their watch as idle.
        List<WatchInfo> watches = AppManager.getInstance().getWatchManagerModel().getWatchList();
        HashMap<String, TokenRequest> tmp = new HashMap<>();
        if (watches != null) {
            for (WatchInfo watchInfo : watches) {
                String id = watchInfo.getId();
                if (watchRequests.containsKey(id)) {
                    tmp.put(id, watchRequests.get(id));
                }
            }
        }
        watchRequests = tmp;
    }

    /**
     * showToast is true only for the refresh button; automatic refreshes pass false so that a busy
     * request stays silent. An empty current watch id does nothing.
     */
    public void refreshLocation(final boolean showToast) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchId)) {
            return;
        }

        // While a request for this watch is pending, no second request is sent. The progress ring
        // is restarted only if it has stopped, the refreshing hint is shown, and when no cached
        // address exists the address turns into a refreshing placeholder with the time hidden.
        if (!isWatchRequestIdle(watchId)) {
            // 上一次请求尚未结束
            if (!progressTask.running) {
                progressTask.start();
            }

            showBubble(locationMarker, getString(R.string.titlerefresh), 0);
            lastHint = getString(R.string.titlerefresh);
            if (watchStatus == null
                    || watchStatus.getGeoCodeResultInfo() == null
                    || TextUtils.isEmpty(watchStatus.getGeoCodeResultInfo().getSimpleAddress())) {
                addressText.setText(R.string.titlerefresh);
                detailText.setText("");
                timeText.setVisibility(View.GONE);
            }

            if (showToast) {
                Toast.makeText(getActivity(),
                        R.string.info_hashrequest, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        final TokenRequest request = new TokenRequest();
        // The request is stored before the step is added and the fetch starts, so
        // isWatchRequestIdle and pollLocation check this request from now on. Any pending poll is
        // cancelled because the manual refresh takes over.
        watchRequests.put(watchId, request);
        // 停止轮询任务，手动刷新优先
        uiHandler.removeCallbacks(pollTask);
        request.steps.add(new RequestStep() {
            // The step checks the request's state each time it runs. While the state is Getting,
            // it restarts the ring and shows the refreshing hint. Once the request is done and the
            // fragment is attached, it handles the result.
            @Override
            public void execute() {
                // 正在进行请求
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // 启动刷新进度条
                    progressTask.start();
                    // 显示刷新提示
                    showBubble(locationMarker, getString(R.string.titlerefresh), 0);
                    lastHint = getString(R.string.titlerefresh);
                    if (watchStatus == null
                            || watchStatus.getGeoCodeResultInfo() == null
                            || TextUtils.isEmpty(watchStatus.getGeoCodeResultInfo().getSimpleAddress())) {
                        addressText.setText(R.string.titlerefresh);
                        detailText.setText("");
                        timeText.setVisibility(View.GONE);
                    }
                    return;
                }

                // 请求已经结束
                if (request.isDone() && isAdded()) {
                    // 检查手表是否有变化，没有变化才更新
                    if (!watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
                        // A result for a watch that is no longer selected is discarded.
                        return;
                    }

                    // Shortens the ring's tick delay so the animation finishes quickly now that
                    // the request has ended.
                    progressTask.onWatchChanged(watchId);

                    // Results 10000, 10008 and 10005 all carry a status, and the result code is
                    // kept as its finish code so that geoCallback can choose the bubble. Polling
                    // starts only for 10000 when the watch still needs refreshing: the first poll
                    // comes 5 seconds later, and lastRefreshTime starts the 2-minute limit checked
                    // by isPollDue.
                    if (request.resultCode == 10000 || request.resultCode == 10008 || request.resultCode == 10005) {
                        // 获取手表状态信息
                        watchStatus = (WatchStatusInfo) request.extras.getObject("watch_currentstate");
                        watchStatus.setFinishCode(request.resultCode);
                        // 保存手表状态信息
                        AppManager.getInstance().getWatchConfigModel().saveWatchStatus(watchStatus);
                        if (request.resultCode == 10000 && watchStatus.isNeedRefreshWatchState()) {
                            // 手表需要继续刷新状态时定时轮询，最长2分钟
                            uiHandler.postDelayed(pollTask, 5 * 1000);
                            lastRefreshTime = System.currentTimeMillis();
                        }

                        // 根据类型选择处理
                        if (watchStatus.getLocationType() != 0) {
                            // A nonzero location type starts a reverse geocode, and geoCallback
                            // finishes the display. Type 0 clears the map like refreshWatchView's
                            // no-status branch, but without moving the camera.
                            Double lat = watchStatus.getFormatLat();
                            Double lng = watchStatus.getFormatLng();
                            mapController.reverseGeoCode(geoCallback, new LocalLatLng(lat, lng, 11));
                        } else {
                            mapController.clearOverlays();
                            locationMarker = null;
                            // 设置地址栏
                            addressText.setText(R.string.currentwatchinvalid);
                            // 设置描述栏
                            detailText.setText(R.string.currentwatchinvalidact);
                            // 隐藏时间栏
                            timeText.setVisibility(View.GONE);
                            adjustMapPadding();
                        }

                        // 隐藏错误栏
                        errorPanel.setVisibility(View.GONE);
                    } else if (request.resultCode == 12 || request.resultCode == 14) {
                        // Codes 12 and 14 put the code into the network-error text, so code 14 is
                        // formatted into info_networkerror. lastHint is set before
                        // refreshWatchView, so its redraw of the cached status shows the failure
                        // bubble.
                        errorText.setText(String.format(getString(R.string.info_networkerror), String.valueOf(request.resultCode)));
                        // 显示错误栏
                        errorPanel.setVisibility(View.VISIBLE);
                        // 显示定位失败提示
                        showBubble(locationMarker, getString(R.string.fail_tolocate), 0);
                        lastHint = getString(R.string.fail_tolocate);
                        refreshWatchView();
                    } else {
                        // Any other code shows an error dialog while the fragment is attached, and
                        // it puts the request-error title with the code in brackets into the error
                        // panel; for example, code 99 ends with "[99]".
                        if (getActivity() != null) {
                            ErrorDialogHelper.showError(getActivity(), R.string.title_watchrequesterror, request.resultCode);
                        }
                        String errorMsg = getString(R.string.title_watchrequesterror) +
                                "[" + String.valueOf(request.resultCode) + "]";
                        errorText.setText(errorMsg);
                        // 显示错误栏
                        errorPanel.setVisibility(View.VISIBLE);
                        // 显示定位失败提示
                        showBubble(locationMarker, getString(R.string.fail_tolocate), 0);
                        lastHint = getString(R.string.fail_tolocate);
                        refreshWatchView();
                    }
                }
            }
        });

        // 进行对应的请求
        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(request, watchId, 0, 0);
    }

    /** 定时轮询位置变化 */
    private void pollLocation() {
        // A poll uses its own request, which is not stored in watchRequests, so it never makes
        // refreshLocation see the watch as busy.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchId)) {
            return;
        }

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone() && isAdded()) {
                    // 检查手表是否有变化，没有变化才更新
                    if (!watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
                        return;
                    }

                    // 手动刷新未结束时忽略轮询结果
                    if (watchRequests.get(watchId) == null || watchRequests.get(watchId).isDone()) {
                        // Poll results count only when no manual request for the watch exists or
                        // that request has finished. Only result 10000 is examined: its status is
                        // adopted when the watch no longer needs refreshing and its gpsTime is
                        // newer than the current one (1005 over 1000, for example), and then it is
                        // saved and geocoded, which ends polling. Otherwise, and for any other
                        // result, the next poll is queued 5 seconds later until isPollDue reports
                        // the limit.
                        if (request.resultCode == 10000) {
                            // 获取手表状态信息
                            WatchStatusInfo status = (WatchStatusInfo) request.extras.getObject("watch_currentstate");
                            // 只有无需继续刷新且定位时间更新时才显示
                            if (status.isNeedRefreshWatchState() != true
                                    && status.getGpsTime() > watchStatus.getGpsTime()) {
                                // 保存手表状态信息
                                watchStatus = status;
                                AppManager.getInstance().getWatchConfigModel().saveWatchStatus(watchStatus);
                                // 根据类型选择处理
                                if (watchStatus.getLocationType() != 0) {
                                    Double lat = watchStatus.getFormatLat();
                                    Double lng = watchStatus.getFormatLng();
                                    mapController.reverseGeoCode(geoCallback, new LocalLatLng(lat, lng, 11));
                                }
                            } else {
                                // 未超时则继续定时任务
                                if (!isPollDue()) {
                                    uiHandler.postDelayed(pollTask, 5 * 1000);
                                }
                            }
                        } else {
                            // 未超时则继续定时任务
                            if (!isPollDue()) {
                                uiHandler.postDelayed(pollTask, 5 * 1000);
                            }
                        }
                    }
                }
            }
        });

        // 进行对应的请求
        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(request, watchId, -1, 0);
    }

    /** 轮询是否已超时（超过2分钟） */
    private boolean isPollDue() {
        // True once 2 minutes (120,000 ms) have passed since lastRefreshTime, or when the clock
        // reads no later than that time. With at least 5 seconds between polls, this stops the
        // chain after about two dozen polls.
        long now = System.currentTimeMillis();
        long deltaTime = now - lastRefreshTime;
        return deltaTime <= 0 || deltaTime >= 2 * 60 * 1000;
    }

    /** 检查手表的请求是否已经结束 */
    private boolean isWatchRequestIdle(String watchId) {
        // A watch is idle when it has no entry, a null entry or a finished request.
        if (watchRequests.containsKey(watchId)) {
            TokenRequest request = watchRequests.get(watchId);
            if (request != null && !request.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs a non-null geocode result. The first POI's name, wrapped by label_near and followed by
     * eg_nearmelabel, wins over the simple address. An indoor floor name is appended in
     * parentheses, so floor "F3" gives "...(F3)".
     */
    private String buildAddressText(GeoCodeResultInfo geoCodeResultInfo) {
        String address;
        if (geoCodeResultInfo.getPoiInfoList() != null
                && !geoCodeResultInfo.getPoiInfoList().isEmpty()) {
            String poiAddress = getString(R.string.label_near,
                    ((MapPoiInfo) geoCodeResultInfo.getPoiInfoList().get(0)).getName());
            address = poiAddress + getString(R.string.eg_nearmelabel);
        } else {
            // 设置地址
            address = geoCodeResultInfo.getSimpleAddress();
        }

        String indoorFloor = getIndoorFloorText();
        if (!TextUtils.isEmpty(indoorFloor)) {
            address += "(" + indoorFloor + ")";
        }

        return address;
    }

    /**
     * 构造位置类型文本
     */
    private String buildLocationTypeText(WatchStatusInfo status) {
        String result = "";

        // On map type 0, an indoor fix with a building id is labelled indoor whatever its location
        // type.
        if (AppManager.getInstance().getMapModel().getMapType() == 0
                && status.isIndoor()
                && !TextUtils.isEmpty(status.getIndoorBuildingId())) {
            return getActivity().getString(R.string.indoorlbs);
        }

        // Location type 2 splits at an accuracy of 500, so 499 gives lbsplus and 500 gives wslbs.
        // An unlisted type shows its number in full-width parentheses, so type 3 gives "（3）".
        switch (status.getLocationType()) {
            case 1:
                result = getActivity().getString(R.string.gpslbs);
                break;
            case 2:
                if(status.getAccuracy() < 500) result = getActivity().getString(R.string.lbsplus);
                else result = getActivity().getString(R.string.wslbs);
                break;
            case 5:
                result = getActivity().getString(R.string.locationtype_five);
                break;
            default:
                result = "（" + status.getLocationType() + "）";
                break;
        }
        return result;
    }

    /** 根据定位时间是否超过5分钟设置时间文本样式 */
    private void updateTimeColor() {
        // A fix older than 5 minutes gets white text on the expired background; for example,
        // 301,000 ms is expired and a lastGpsTime of 0 always is.
        if (Calendar.getInstance().getTimeInMillis() - lastGpsTime > 5 * 60 * 1000) {
            timeText.setTextColor(getActivity().getResources().getColor(R.color.white));
            timeText.setBackground(getResources().getDrawable(R.drawable.bg_timelabel_expired));
        } else {
            timeText.setTextColor(getActivity().getResources().getColor(R.color.label_timenormal));
            timeText.setBackground(getResources().getDrawable(R.drawable.bg_timelabel_normal));
        }
    }

    /** 定时刷新的任务 */
    private class PollRunnable implements Runnable {
        @Override
        public void run() {
            // This runnable is posted only by refreshLocation and by pollLocation itself, each
            // time with a 5-second delay.
            pollLocation();
        }
    }

    /** 刷新定位状态动画的任务 */
    private class ProgressRunnable implements Runnable {
        /**
         * timeoutMillis is read once, when the fragment is created, from the saved network
         * timeout, which defaults to 45,000 ms. The ring advances 5 out of 360 per tick, so one
         * full pass takes 72 ticks spread over the timeout.
         */
        private final long timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45 * 1000L);
        private final int maxProgress = 360;
        private final int progressStep = 5;
        private int progress = 0;
        private long lastDelay;
        private boolean running = false;

        @Override
        public void run() {
            // On reaching 360, the ring resets to 0, the icon stops spinning, running becomes
            // false, and no further tick is posted.
            progress += progressStep;
            if (progress >= maxProgress) {
                progress = 0;
                progressView.setProgress(progress);
                refreshIcon.clearAnimation();
                running = false;
                return;
            }
            progressView.setProgress(progress);

            uiHandler.postDelayed(this, lastDelay);
        }

        /**
         * Restarting first removes any queued tick, so two tick chains never run at once.
         */
        public void start() {
            // 取消之前的任务
            uiHandler.removeCallbacks(this);
            // 清除动画
            refreshIcon.clearAnimation();
            // 开始动画
            progress = 0;
            // Integer division gives 360 / 5 = 72 ticks, so the default 45,000 ms timeout gives a
            // 625 ms delay per tick.
            lastDelay = timeoutMillis / (maxProgress / progressStep);
            running = true;
            uiHandler.post(this);
            refreshIcon.startAnimation(rotateAnimation);
        }

        /**
         * The ring speeds up only if the finished request's watch is still current and the ring is
         * running. At a 13 ms delay, a ring at 180 has 36 ticks left and completes in about 468
         * ms.
         */
        public void onWatchChanged(String watchId) {
            if (watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
                if (running) {
                    // 请求结束后加快动画
                    lastDelay = 13L;
                }
            }
        }
    }

    /** 刷新手表时间文本的定时任务 */
    private class TimeRefreshRunnable implements Runnable {
        @Override
        public void run() {
            // The text is rewritten only while the time label is visible, but the task reposts
            // itself every 30 seconds regardless, so the relative time and its expired style stay
            // current.
            if (timeText.getVisibility() == View.VISIBLE) {
                timeText.setText(DateUtil.formatTime(getActivity(), lastGpsTime));
                updateTimeColor();
            }
            uiHandler.postDelayed(this, 30 * 1000);
        }
    }

    /** 切换地图对话框 */
    private void maybeShowSwitchMapDialog(GeoCodeResultInfo geoCodeResultInfo) {
        // 防止对话框叠加
        if (switchDialogShown) {
            // switchDialogShown is only ever set to true, so the prompt appears at most once per
            // fragment instance.
            return;
        }
        // 检查保存的值
        if (PreferenceUtil.getBoolean("APP_SP_KEY_NOT_REMIND_SWITCH_MAP_AGAIN", false)) {
            return;
        }

        // Without address components there is no prompt. On map type 1, only addresses whose
        // country is "中国" are considered.
        AddressComponentInfo addressInfo = geoCodeResultInfo.getAddressComponentInfo();
        if (addressInfo != null) {
            // 当前地图类型为1且国家不是中国时不提示
            if (AppManager.getInstance().getMapModel().getMapType() == 1
                    && !addressInfo.getCountry().equals("中国")) {
                return;
            }

            // 组合各地址信息
            String temp;
            // A province equal to its city appears once. For example, province "A", city "A" and
            // district "B" give "AB", and province "P" with city "C" gives "PC". The prompt
            // appears only when this string equals the formatted address exactly, meaning the
            // formatted address holds nothing beyond these components.
            if (addressInfo.getProvince().equals(addressInfo.getCity())) {
                temp = addressInfo.getCity();
            } else {
                temp = addressInfo.getProvince() + addressInfo.getCity();
            }
            if (!TextUtils.isEmpty(addressInfo.getDistrict())) temp += addressInfo.getDistrict();
            if (!TextUtils.isEmpty(addressInfo.getTownship())) temp += addressInfo.getTownship();

            // 组合地址和FormatAddress一致时提示切换地图
            if(temp.equals(geoCodeResultInfo.getFormatAddress())) {
                new CommonDialog.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.dialog_title)
                        .setMessage(R.string.switchmap)
                        .setCheckBoxChecked(false)
                        .setCheckBoxText(R.string.dialog_dnotremind)
                        .setPositiveButton(R.string.switchnow, new DialogInterface.OnClickListener() {
                            // performClick reuses the map type toggle in onClick, including its
                            // toast.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // 切换地图
                                mapTypeButton.performClick();
                            }
                        }).setNegativeButton(R.string.isiv_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 保存对话框的值
                        if (((CommonDialog)dialog).isCheckBoxChecked()) {
                            // The "don't remind" choice is saved only on cancel; switching now
                            // leaves the preference unchanged.
                            PreferenceUtil.putBoolean("APP_SP_KEY_NOT_REMIND_SWITCH_MAP_AGAIN", true);
                        }
                    }
                }).setCancelable(true)
                        .show();

                // Set right after show, so the dialog is not offered again even though the user
                // may dismiss it.
                switchDialogShown = true;
            }
        }
    }
}
