/*
 * Shows one location on a map with its fix type, accuracy circle, time and a reverse-geocoded
 * address, and can hand the point to an external map app for navigation. The location comes either
 * directly from the intent or saved state (positionType 1) or from a MsgInfo's location info
 * (positionType 0), and in the second case the MsgInfo also sets the page and message titles.
 * showLocation draws the marker and circle and starts reverse geocoding. geoCodeListener then
 * fills the type and detail views and stores simpleAddress, which openNavigation uses as the place
 * label. The activity's resume, pause and destroy calls are forwarded to MapController.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Map.MapController;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.text.ParseException;

/**
 * 位置消息详情页面
 */
public class MsgNotificationPositionDetailActivity extends BaseActivity {
    /**
     * Set only when positionType is 0. It is saved alongside locationInfo so both survive
     * recreation.
     */
    private MsgInfo msgInfo;
    private int positionType = 0;  //0：消息，1：位置信息
    /**
     * Wraps the map for whichever map type the map model reports, and lives and dies with this
     * activity.
     */
    private MapController mapViewHelper;

    private TextView titleView;
    private TextView typeView;
    private TextView detailView;
    private TextView timeView;
    /**
     * Filled only by a successful geocode result; until then, navigation opens without a place
     * label.
     */
    private String simpleAddress;
    /**
     * The point being shown. When it is null nothing is drawn, and navigation shows a no-position
     * prompt.
     */
    private MsgLocationInfo locationInfo;
    /**
     * Built before showLocation can run, because showLocation passes it to reverseGeoCode.
     */
    private MapController.GeoCodeCallback geoCodeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification_position_detail);
        titleView = findViewById(R.id.msg_title);
        typeView = findViewById(R.id.msg_type);
        detailView = findViewById(R.id.msg_detail);
        timeView = findViewById(R.id.msg_time);
        ImageView navigatorView = findViewById(R.id.navigator_button);
        navigatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNavigation();
            }
        });
        FrameLayout layout = findViewById(R.id.map_frame_layout);
        mapViewHelper = new MapController(AppManager.getInstance().getMapModel().getMapType(), this);
        // The saved state is passed in so the map view can restore itself inside the frame layout.
        mapViewHelper.onCreate(savedInstanceState, layout);
        geoCodeListener = new MapController.GeoCodeCallback() {
            @Override
            public void onResult(int resultCode, String errorInfo, LocalLatLng coordinate, final GeoCodeResultInfo geoCodeInfo) {
                //只处理当前位置的逆地理编码结果
                if (locationInfo == null || Math.abs(coordinate.getLat() - locationInfo.getFormatLat()) > 9.9999998245167e-15 ||
                Math.abs(coordinate.getLng() - locationInfo.getFormatLng()) > 9.9999998245167e-15) {
                    return;
                }
                String title, detail;
                // Codes 12, 16 and 17 are shown as error places. Code 12 uses a fixed failure
                // text, 16 and 17 look up their message, and all three append the code and error
                // text, as in "[16][msg]".
                if (resultCode == 12) {
                    title = getString(R.string.error_place_title);
                    detail = getLocationDescription(locationInfo) + " | "
                            + getString(R.string.location_error_result)
                            + String.format("[%1$s][%2$s]", String.valueOf(resultCode), errorInfo);
                } else if (resultCode == 16 || resultCode == 17) {
                    title = getString(R.string.error_place_title);
                    detail = getLocationDescription(locationInfo) + " | "
                            + ErrorMessages.getErrorMessage(MsgNotificationPositionDetailActivity.this, resultCode)
                            + String.format("[%1$s][%2$s]", String.valueOf(resultCode), errorInfo);
                } else {
                    // Any other code is treated as a result, and simpleAddress is kept for
                    // openNavigation.
                    simpleAddress = geoCodeInfo.getSimpleAddress();
                    title = getAddressDescription(geoCodeInfo);
                    detail = getLocationDescription(locationInfo) +
                            " | " + geoCodeInfo.getSimpleAddress() + " (" +
                            String.format(getString(R.string.default_accuracy_message), locationInfo.getAccuracy()) + ")";
                }
                //将地址显示在页面中
                typeView.setText(title);
                detailView.setText(detail);
            }
        };
        // Zooms out and centers on the map model's default point before any location overlay is
        // drawn.
        initMap();

        // Restoring uses the same keys as the intent, and positionType decides whether
        // locationInfo is read directly or taken from the MsgInfo.
        if (savedInstanceState != null) {
            positionType = savedInstanceState.getInt("INTENT_KEY_POSITION_TYPE", 0);
            if (positionType == 1) {
                locationInfo = (MsgLocationInfo) savedInstanceState.getSerializable(
                        "INTENT_KEY_LOCATION_INFO");
            } else {
                msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
                if (msgInfo != null) {
                    locationInfo = msgInfo.getMsgLocationInfo();
                }
            }
        } else {
            positionType = getIntent().getIntExtra("INTENT_KEY_POSITION_TYPE", 0);
            if (positionType == 1) {
                locationInfo = (MsgLocationInfo) getIntent().getSerializableExtra(
                        "INTENT_KEY_LOCATION_INFO");
            } else {
                msgInfo = (MsgInfo) getIntent().getSerializableExtra("INTENT_KEY_MSG_INFO");
                if (msgInfo != null) {
                    locationInfo = msgInfo.getMsgLocationInfo();
                }
            }
        }

        // Without location info, the page keeps the default map and empty texts.
        if (locationInfo != null) {
            showLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapViewHelper.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapViewHelper.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy runs after super.onDestroy, so the map is released last.
        mapViewHelper.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("INTENT_KEY_POSITION_TYPE", positionType);
        // Both objects are saved whatever positionType is; on restore, only the one that type
        // needs is read.
        outState.putSerializable("INTENT_KEY_LOCATION_INFO", locationInfo);
        outState.putSerializable("INTENT_KEY_MSG_INFO", msgInfo);
    }

    /**
     * 初始化地图的缩放级别和中心点
     */
    private void initMap() {
        // Zooms out two levels from the controller's current zoom.
        mapViewHelper.setZoom(mapViewHelper.getZoom() - 2);
        mapViewHelper.setCenter(new LocalLatLng(AppManager.getInstance().getMapModel().latitude,
                AppManager.getInstance().getMapModel().longitude,
                AppManager.getInstance().getMapModel().defaultCoordType));
        mapViewHelper.refresh();
    }

    /**
     * 显示标题和位置信息，并查询位置对应的地址
     */
    private void showLocation() {
        // Message mode needs a MsgInfo; otherwise the generic position title is used and the
        // message title row is hidden.
        if (positionType == 0 && msgInfo != null) {
            //如果是信息提醒，则显示固定的title和相应的信息
            switch (msgInfo.getCategory()) {
                case 0: {
                    setTitleRes(R.string.health_alarm);
                    break;
                }
                case 10: {
                    setTitleRes(R.string.battery_alarm);
                    break;
                }
                case 20: {
                    setTitleRes(R.string.sos_task_alarm);
                    break;
                }
                case 50: {
                    setTitleRes(R.string.sys_notice_alarm);
                    break;
                }
                // Categories not listed here, 30 among them, leave the current title unchanged.
                default:
                    //do nothing
                    break;
            }
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(msgInfo.getTitle());
        } else {
            setTitleRes(R.string.position_title);
            titleView.setVisibility(View.GONE);
        }

        //在地图上显示位置和精度范围
        double lat = locationInfo.getFormatLat();
        double lng = locationInfo.getFormatLng();
        // Earlier overlays are cleared first, so only this location's marker and circle remain.
        mapViewHelper.clearOverlays();
        LocalLatLng latLng = new LocalLatLng(lat, lng, 11);
        mapViewHelper.addMarker(latLng,
                BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_point),
                0.5f,
                0.79f,
                false, 0);
        // The circle's radius is the fix accuracy, and the returned token is needed to style that
        // same circle.
        Object circleToken = mapViewHelper.addCircle(latLng,
                locationInfo.getAccuracy(),
                getResources().getColor(R.color.CircleFillColor));
        mapViewHelper.setCircleStyle(getResources().getColor(R.color.CircleStrokeColor), 1, circleToken);
        // The result comes back through geoCodeListener, which compares its coordinate against
        // these same formatted values.
        mapViewHelper.reverseGeoCode(geoCodeListener, new LocalLatLng(lat, lng, 11));
        try {
            // The stored time string is parsed with MsgLocationInfo.TIME_SDF; if parsing fails,
            // the time view keeps its previous text.
            this.timeView.setText(DateUtil.formatRelativeDateTime(this, MsgLocationInfo.TIME_SDF.parse(this.locationInfo.getTime()).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Placeholder text that the geocode callback replaces.
        typeView.setText(R.string.please_wait);
        detailView.setText("");
    }

    /**
     * 当点击导航图标时，调用系统地图，利用系统地图进行导航
     */
    private void openNavigation() {
        if (locationInfo != null) {
            Double latitude = locationInfo.getFormatLat();
            Double longitude = locationInfo.getFormatLng();
            Uri gmmIntentUri;
            // Both branches use the geo_info format; without an address, the label slot gets an
            // empty string.
            if (!TextUtils.isEmpty(simpleAddress)) {
                String uri = String.format(getString(R.string.geo_info), String.valueOf(latitude),
                        String.valueOf(longitude), simpleAddress);
                gmmIntentUri = Uri.parse(uri);
            } else {
                String uri = String.format(getString(R.string.geo_info), String.valueOf(latitude),
                        String.valueOf(longitude), "");
                gmmIntentUri = Uri.parse(uri);
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // ACTION_VIEW with no installed handler throws ActivityNotFoundException, which is
            // turned into a dialog here.
            try {
                startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                //弹出提示
                new CommonDialog.AlertDialogBuilder(MsgNotificationPositionDetailActivity.this).
                        setTitle(R.string.open_map_failed_text).setMessage(R.string.gaode_map_not_find).setPositiveButton(R.string.got_it,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).
                        setCanceledOnTouchOutside(true).show();
            }

        } else {
            new CommonDialog.AlertDialogBuilder(MsgNotificationPositionDetailActivity.this).
                    setTitle(R.string.prompt).setMessage(R.string.no_position_data_alert).setPositiveButton(R.string.got_it,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(true).
                    setCanceledOnTouchOutside(true).show();
        }
    }

    /**
     * Maps the fix type to a label string: 1 uses location_desc_gps, 5 location_desc_lbs, and 2
     * location_desc_wifi, switching to location_desc_wifi_gps when accuracy is under 500. For
     * example, type 2 with accuracy 120 gives the combined label, and with 800 the plain one.
     * Unknown types show the number in full-width brackets, such as "（3）".
     */
    private String getLocationDescription(MsgLocationInfo location) {
        String descStr;
        switch (location.getType()) {
            case 1:
                descStr = getString(R.string.location_desc_gps);
                break;
            case 5:
                descStr = getString(R.string.location_desc_lbs);
                break;
            case 2:
                descStr = getString(R.string.location_desc_wifi);
                if (location.getAccuracy() < 500) {
                    descStr = getString(R.string.location_desc_wifi_gps);
                }
                break;
            default:
                descStr = "（" + location.getType() + "）";
                break;
        }
        return descStr;
    }

    /**
     * Uses the first POI's name formatted with location_desc_post plus a note string; with no POIs
     * it falls back to the simple address.
     */
    private String getAddressDescription(GeoCodeResultInfo info) {
        if (info.getPoiInfoList() != null && !info.getPoiInfoList().isEmpty()) {
            MapPoiInfo poiInfo = (MapPoiInfo) info.getPoiInfoList().get(0);
            return getString(R.string.location_desc_post, poiInfo.getName())
                    + getString(R.string.location_desc_post_name_note);
        } else {
            return info.getSimpleAddress();
        }
    }
}
