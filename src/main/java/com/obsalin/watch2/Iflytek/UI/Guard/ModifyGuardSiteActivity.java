/*
 * Lets the user place one guard site, chosen by siteType as the school or home site, on a map,
 * adjust its radius, and save it to the server for the current watch. onCreate reads the intent
 * extras and builds the map controller and the reverse geocode callback. Then initMap wires map
 * taps, and initViews loads the edited site and the other stored site, draws both, and wires the
 * save button, search button and radius seek bar. Moving the site by tap or search result clears
 * or replaces siteInfo's address and restarts reverse geocoding, and save is refused while that
 * address is empty. submitSite sends siteInfo and, on result code 10000, returns to the guard page
 * or the watch info page depending on jumpType.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardSiteInfo;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Map.MapController;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.WatchManager.WatchInfoActivity;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

/** 修改安全监护的地点 */
public class ModifyGuardSiteActivity extends BaseActivity
{

    private int siteType = 0; //0代表学校，1代表家
    private LoadingDialog loadingDialog;

    private MapController mapHelper; //地图助手类
    private GuardSiteInfo siteInfo;
    private int jumpType = 0; //0代表安全监护，1代表手表详细信息
    /**
     * Defaults to true when the extra is absent. When true, the starting point comes from the
     * INTENT_KEY_SITE_INFO extra and the search button is hidden.
     */
    private boolean isFirstSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_guard_site);
        siteType = getIntent().getIntExtra("INTENT_KEY_SITE_TYPE", 0);
        jumpType = getIntent().getIntExtra("INTENT_KEY_JUMP_TYPE", 0);
        isFirstSet = getIntent().getBooleanExtra("INTENT_KEY_IS_FIRST_SET", true);
        FrameLayout mapLayout = findViewById(R.id.activity_modify_guard_time_location_map);
        // The map type comes from the app's map model, and the controller is fed the activity
        // lifecycle: onCreate here, then onResume, onPause and onDestroy below.
        mapHelper = new MapController(AppManager.getInstance().getMapModel().getMapType(), this);
        mapHelper.onCreate(savedInstanceState, mapLayout);

        // Must be assigned before initViews runs, because that method starts the first
        // reverse geocode with this callback.
        geoCallback = new MapController.GeoCodeCallback()
        {
            // A tap or search can move the site before an earlier lookup returns. Comparing the
            // result position with siteInfo's parsed coordinates drops such stale answers, so only
            // the lookup for the current point updates the text.
            @Override
            public void onGeoCodeResult(int retCode, String desc, LocalLatLng position, GeoCodeResultInfo resultInfo)
            {
                //只处理与当前安全点坐标一致的回调
                if (position.getLat() == Double.parseDouble(siteInfo.getLat())
                    && position.getLng() == Double.parseDouble(siteInfo.getLon()))
                {
                    String address;
                    // Codes 12, 16 and 17 show the code, the description and an error text, but do
                    // not update siteInfo's address. If that address was cleared before the
                    // lookup, the save button keeps refusing.
                    if (retCode == 12)
                    {
                        address = String.format("[%1$s][%2$s]", String.valueOf(retCode), desc)
                            + getString(R.string.geo_code_12);
                    }
                    else if (retCode == 16 || retCode == 17)
                    {
                        address = String.format("[%1$s][%2$s]", String.valueOf(retCode), desc)
                            + ErrorMessages.getErrorMessage(ModifyGuardSiteActivity.this, retCode);
                    }
                    else
                    {
                        // Only this branch stores the looked-up address in siteInfo, and that is
                        // the value the save check reads.
                        address = resultInfo.getSimpleAddress();
                        siteInfo.setAddress(address);
                    }
                    addressText.setText(address);
                }
            }
        };
        // initMap runs before initViews. Its tap listener uses siteMarker and rangeCircle, which
        // initViews creates, and taps only arrive after both have run.
        initMap();
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mapHelper.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mapHelper.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mapHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 46 is the request code the search button in initViews passes to startActivityForResult;
        // both must stay equal.
        if (requestCode == 46 /*搜索安全点时*/
            && resultCode == RESULT_OK && data != null)
        {
            // The chosen place replaces siteInfo's coordinates and address while keeping its
            // radius. Then the circle, marker, radius label and camera all follow the new point.
            MapPoiInfo mapPoiInfo = (MapPoiInfo)data.getSerializableExtra("INTENT_KEY_SITE_INFO");
            siteInfo.setLat(String.valueOf(mapPoiInfo.getLat()));
            siteInfo.setLon(String.valueOf(mapPoiInfo.getLng()));
            siteInfo.setAddress(mapPoiInfo.getAddress());
            LocalLatLng localLatLng = new LocalLatLng(mapPoiInfo.getLat(), mapPoiInfo.getLng(),
                11);
            mapHelper.setCircleCenter(localLatLng, rangeCircle);
            mapHelper.setMarkerPosition(localLatLng, siteMarker);
            showRadiusInfoWindow();
            mapHelper.moveTo(localLatLng); //地图回到中心位置
            // If this lookup fails with code 12, 16 or 17, the address taken from the search
            // result stays in siteInfo, so saving is still allowed.
            mapHelper.reverseGeoCode(geoCallback, localLatLng);
            addressText.setText(getString(R.string.get_address));
        }
    }

    /** 设置地图状态 */
    private void initMap()
    {
        //调小zoom
        mapHelper.setZoom(mapHelper.getZoom() - 4.0f);
        mapHelper.initMapSettings();
        // A tap moves the edited site to the tapped point. The address is cleared, so save is
        // blocked until the reverse geocode for that point fills it in. The circle, marker and
        // radius label move with it, and the camera animates there.
        mapHelper.setOnMapClickListener(new MapController.MapClickListener2()
        {
            @Override
            public void onMapClick(double latitude, double longitude)
            {
                siteInfo.setLat(String.valueOf(latitude));
                siteInfo.setLon(String.valueOf(longitude));
                siteInfo.setAddress("");
                LocalLatLng center =
                    new LocalLatLng(latitude, longitude, 11);
                mapHelper.setCircleCenter(center, rangeCircle);
                mapHelper.setMarkerPosition(center, siteMarker);
                showRadiusInfoWindow();
                mapHelper.animateTo(center, 500L); //地图回到中心位置
                mapHelper.reverseGeoCode(geoCallback, center);
                addressText.setText(getString(R.string.get_address));
            }
        });
    }

    /**
     * addCircle and addMarker return these map objects as Object. They are created in initViews
     * and later moved, resized and labelled through MapController.
     */
    private Object siteMarker; //标记点
    private Object rangeCircle; //范围圆
    private MapController.GeoCodeCallback geoCallback;

    private TextView addressText;
    private SeekBar radiusSeekBar;
    private TextView radiusText;

    /** 初始化控件和安全点显示 */
    private void initViews()
    {
        addressText = findViewById(R.id.activity_modify_guard_time_location_address_text);
        radiusSeekBar = findViewById(R.id.home_safe_point_modify_radius);
        radiusText = findViewById(R.id.home_safe_point_modify_radius_text);

        // Opens GuardSiteSetActivity with the same extras this screen received. Its result comes
        // back to onActivityResult under request code 46.
        editButton = findViewById(R.id.home_safe_point_modify_fix_locate_button);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ModifyGuardSiteActivity.this, GuardSiteSetActivity.class);
                intent.putExtra("INTENT_KEY_JUMP_TYPE", jumpType);
                intent.putExtra("INTENT_KEY_SITE_TYPE", siteType);
                intent.putExtra("INTENT_KEY_IS_FIRST_SET", isFirstSet);
                startActivityForResult(intent, 46);
            }
        });

        // Guard data for the currently selected watch, read from the app-wide model; it is checked
        // for null before the other site is read from it.
        GuardInfo guardInfo =
            AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        // guardSiteInfo holds the other site, not the one being edited: the home site when
        // siteType is 0 and the school site when it is 1. It is drawn as a fixed reference and
        // used for the overlap check on save.
        GuardSiteInfo guardSiteInfo = null;
        if (siteType == 0)
        {
            setTitleRes(R.string.modify_guard_site_school_site);
            if (guardInfo != null)
            {
                guardSiteInfo = guardInfo.getHomeSiteInfo();
            }
        }
        else
        {
            setTitleRes(R.string.modify_guard_site_home_site);
            if (guardInfo != null)
            {
                guardSiteInfo = guardInfo.getSchoolSiteInfo();
            }
        }

        // When the other site exists, its circle and marker are drawn and the marker is fixed.
        // That marker uses the opposite drawable to the one the edited site gets for the same
        // siteType, so the two are drawn differently.
        if (guardSiteInfo != null)
        {
            Object areaCircleFix = mapHelper.addCircle(
                new LocalLatLng(Double.parseDouble(guardSiteInfo.getLat()),
                    Double.parseDouble(guardSiteInfo.getLon()), 11), guardSiteInfo
                    .getRang(), getResources().getColor(R.color.guard_site_radius_fill));
            mapHelper.setCircleStroke(getResources().getColor(R.color.guard_site_radius_stroke), 1, areaCircleFix);

            int markerFixIcon;
            if (siteType == 0)
            {
                markerFixIcon = R.drawable.map_primary_site_selected_bg;
            }
            else
            {
                markerFixIcon = R.drawable.map_switch_off_site_selected_bg;
            }

            Object markerFix = mapHelper.addMarker(new LocalLatLng(Double.parseDouble(guardSiteInfo.getLat()),
                Double.parseDouble(guardSiteInfo.getLon()), 11),
                BitmapFactory.decodeResource(getResources(), markerFixIcon), 0.5f,
                0.85f, false, 0);
            mapHelper.setMarkerFixed(markerFix);
        }

        if (isFirstSet)
        {
            editButton.setVisibility(View.GONE);
            //首次设置取用户指定的坐标和地址
            MapPoiInfo mapPoiInfo = (MapPoiInfo)getIntent().getSerializableExtra("INTENT_KEY_SITE_INFO");
            // First setup creates a new site at the extra's coordinates and address with a default
            // radius of 200, which the seek bar shows as progress 100.
            siteInfo = new GuardSiteInfo();
            siteInfo.setLat(String.valueOf(mapPoiInfo.getLat()));
            siteInfo.setLon(String.valueOf(mapPoiInfo.getLng()));
            siteInfo.setRang(200);
            siteInfo.setAddress(mapPoiInfo.getAddress());
        }
        else
        {
            editButton.setVisibility(View.VISIBLE);
            // When editing an existing setting, siteInfo is a new GuardSiteInfo built from the
            // stored site of the type being edited.
            if (siteType == 0)
            {
                siteInfo = new GuardSiteInfo(guardInfo.getSchoolSiteInfo());
            }
            else
            {
                siteInfo = new GuardSiteInfo(guardInfo.getHomeSiteInfo());
            }
        }

        LocalLatLng center = new LocalLatLng(Double.parseDouble(siteInfo.getLat()),
            Double.parseDouble(siteInfo.getLon()), 11);
        mapHelper.moveTo(center); //地图回到中心位置

        // This circle and marker are the editable pair that taps and search results move; their
        // handles stay in rangeCircle and siteMarker.
        rangeCircle = mapHelper.addCircle(
            new LocalLatLng(Double.parseDouble(siteInfo.getLat()), Double.parseDouble(siteInfo.getLon()),
                11), siteInfo.getRang(), getResources().getColor(
                R.color.guard_site_radius_fill));
        mapHelper.setCircleStroke(getResources().getColor(R.color.guard_site_radius_stroke), 1, rangeCircle);

        int markerIcon;
        if (siteType == 0)
        {
            markerIcon = R.drawable.map_switch_off_site_selected_bg;
        }
        else
        {
            markerIcon = R.drawable.map_primary_site_selected_bg;
        }
        siteMarker = mapHelper
            .addMarker(new LocalLatLng(Double.parseDouble(siteInfo.getLat()), Double.parseDouble(siteInfo.getLon()),
                11), BitmapFactory.decodeResource(getResources(), markerIcon), 0.5f, 0.85f, false, 0);

        // The address is cleared even when first setup supplied one, so saving waits until this
        // first reverse geocode succeeds.
        addressText.setText(getString(R.string.get_address));
        siteInfo.setAddress("");
        mapHelper.reverseGeoCode(geoCallback, new LocalLatLng(Double.parseDouble(siteInfo.getLat()),
            Double.parseDouble(siteInfo.getLon()), 11));

        TextView rightText = findViewById(R.id.activity_base_right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(R.string.root_page_save);
        // Captured as final for the click listener. It is null when no other site is stored, and
        // then the overlap check is skipped.
        final GuardSiteInfo finalGuardSiteInfo = guardSiteInfo;
        rightText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (TextUtils.isEmpty(siteInfo.getAddress()))
                {
                    Toast
                        .makeText(ModifyGuardSiteActivity.this, R.string.home_safe_point_modify_empty_address_tip_string, Toast.LENGTH_SHORT)
                        .show();
                }
                else if (finalGuardSiteInfo != null)
                {
                    //检查当前安全点与另一个安全点的范围是否重叠
                    double distance = mapHelper.getDistance(
                        new LocalLatLng(Double.parseDouble(siteInfo.getLat()), Double.parseDouble(siteInfo.getLon()),
                            11),
                        new LocalLatLng(Double.parseDouble(finalGuardSiteInfo.getLat()), Double.parseDouble(finalGuardSiteInfo.getLon()),
                            11));
                    // The circles overlap when the center distance is less than the sum of the
                    // radii. Sites 300 apart with radii 200 and 150 give -50, so the dialog asks
                    // first; its continue button still submits, and cancel only closes it.
                    if ((distance - siteInfo.getRang() - finalGuardSiteInfo.getRang()) < 0)
                    {

                        new CommonDialog.AlertDialogBuilder(ModifyGuardSiteActivity.this).setTitle(R.string.common_set_failed_please_again)
                            .setPositiveButton(R.string.modify_safe_site_fix_point_continue,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        submitSite();
                                    }
                                })
                            .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                            .setMessage(R.string.modify_safe_site_fix_point_intersect_tip)
                            .show();
                    }
                    else
                    {
                        submitSite();
                    }
                }
                else
                {
                    submitSite();
                }
            }
        });

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The seek bar works as an offset from 100: progress 0 is radius 100 and progress
                // 100 is radius 200. The label, siteInfo's radius, the circle and the info window
                // all follow each change.
                radiusText.setText(
                    String.valueOf((progress + 100)
                        + getString(R.string.modify_safe_site_fix_point_radius_unit)));
                siteInfo.setRang(progress + 100);
                updateCircleRadius();
                //更新显示
                showRadiusInfoWindow();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        //布局完成后设置初始进度
        radiusSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removing the listener first makes this run only once. When the value differs
                // from the current progress, setting it fires onProgressChanged, which draws the
                // label and info window for the starting radius.
                radiusSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                radiusSeekBar.setProgress(siteInfo.getRang() - 100);
            }
        });
    }

    private ImageView editButton;

    /** 更新范围圆的半径 */
    private void updateCircleRadius()
    {
        mapHelper.setCircleRadius(siteInfo.getRang(), rangeCircle);
    }

    /** 更新标记点上的半径提示 */
    private void showRadiusInfoWindow()
    {
        // A fresh view is inflated on every call and given to the map as the marker's info window,
        // showing the current radius through the format string.
        View reminderCenterDialogContent = getLayoutInflater().inflate(R.layout.map_dialog_safe_point_setter, null);
        TextView addCircleRadiusText = reminderCenterDialogContent
            .findViewById(R.id.map_dialog_safe_point_setter_radius_text);
        addCircleRadiusText.setHorizontallyScrolling(false);
        addCircleRadiusText
            .setText(String.format(getString(R.string.map_dialog_safe_point_setter_radius_text_format),
                siteInfo.getRang()));
        mapHelper.showInfoWindow(siteMarker, reminderCenterDialogContent, -100, 0);
    }

    /** 提交手表安全点设置 */
    private void submitSite()
    {
        // The step added here reacts to the request state. While fetching, it shows the loading
        // dialog and keeps it in loadingDialog so the done branch can dismiss it.
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyGuardSiteActivity.this, loadingDialog);
                }
                else if (tokenRequest.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Result code 10000 leaves for the screen chosen by jumpType. Any other code
                    // is shown in an error dialog, and this screen stays open.
                    if (tokenRequest.resultCode == 10000)
                    {
                        Intent intent;
                        if (jumpType == 1)
                        {
                            intent = new Intent(ModifyGuardSiteActivity.this, WatchInfoActivity.class);
                        }
                        else
                        {
                            intent = new Intent(ModifyGuardSiteActivity.this, GuardActivity.class);
                        }
                        // If an instance of the target activity is already in the task, these
                        // flags bring it forward and close the activities above it, this one
                        // included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    else
                    {
                        ErrorDialogHelper
                            .showErrorCode(ModifyGuardSiteActivity.this, R.string.common_set_failed_please_again, tokenRequest.resultCode);
                    }
                }
            }
        });
        String siteNameString;
        // The site kind is sent as the field name school_sites for siteType 0 or home_sites
        // otherwise.
        if (siteType == 0)
        {
            siteNameString = "school_sites";
        }
        else
        {
            siteNameString = "home_sites";
        }
        AppManager
            .getInstance()
            .getGuardModel()
            .requestSetGuardSite(tokenRequest, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), siteNameString, siteInfo);
    }
}
