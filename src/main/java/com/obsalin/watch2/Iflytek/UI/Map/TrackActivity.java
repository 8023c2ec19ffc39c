/*
 * Shows one day of a watch's location track on a map and lets the user pick the day and step from
 * point to point. onCreate sets up the views, the MapController, the reverse-geocode callback, the
 * date dialog and two subscriptions, then applyFootprintSetting chooses between the track view and
 * an empty layout. In the track view it requests that day's points and the dates that have data.
 * When the map model signals a new track list, showTrackPoints draws a marker for each point,
 * records each point's marker in markerByPoint and selects the first point. Selecting a point
 * changes every marker's icon, updates the arrows and starts a reverse geocode whose result fills
 * the address texts, so uploadFootprintUntil, locationList, currentIndex and markerByPoint are
 * state shared by all of these callbacks.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.LocationInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.DateChooseDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;


public class TrackActivity extends BaseActivity {
    private TextView dateText;
    private ImageView prevArrowView;
    private ImageView nextArrowView;
    private TextView settingsText;
    private ImageView calendarIcon;
    private LinearLayout emptyLayout;
    private LinearLayout dateLayout;
    private Calendar calendar;
    private LoadingDialog loadingDialog;
    private DateChooseDialog dateDialog;
    private List<LocationInfo> locationList;
    private TextView timeText;
    private TextView addressText;
    private TextView detailText;
    /**
     * Index into locationList of the selected point. The arrow handlers move it, and the geocode
     * callback compares its point with each result.
     */
    private int currentIndex = 0;
    /**
     * Size of locationList at the last showTrackPoints call. The icon and arrow logic tests
     * indexes against it.
     */
    private int pointCount;
    /**
     * Created in showTrackPoints. The arrow handlers call it with the marker of the new index to
     * select that point.
     */
    private MapController.MapMarkerClickListener pointSelectListener;
    private MapController.GeoCodeCallback geoCodeListener;

    private MapController mapController;

    /**
     * Maps each LocationInfo to the marker object returned by mapController. drawTrackMarkers
     * rebuilds it, and onMarkerClick reads it.
     */
    private Map<LocationInfo, Object> markerByPoint = new HashMap<>();
    /**
     * Zero shows the empty "not on" layout. Any other value shows the track view, and -1 is used
     * when the watch skin has no footprint support.
     */
    private long uploadFootprintUntil = 0;

    /**
     * Unselected icons are bluePointBitmap for the first point, endPointBitmap for the last and
     * st_bluePointBitmap for the rest. Selected icons are st_singlePointBitmap for the first or
     * only point, st_lastPointBitmap for the last and st_middlePointBitmap for the rest.
     */
    private Bitmap st_bluePointBitmap;
    private Bitmap bluePointBitmap;
    private Bitmap endPointBitmap;
    private Bitmap st_middlePointBitmap;
    private Bitmap st_lastPointBitmap;
    private Bitmap st_singlePointBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_track_activity);
        ImageView back = findViewById(R.id.header_left_image);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        settingsText = findViewById(R.id.title_right_text);
        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackActivity.this, TrackSetActivity.class);
                startActivity(intent);
            }
        });
        dateText = findViewById(R.id.date_text);

        addressText = findViewById(R.id.addr_text);
        detailText = findViewById(R.id.detail_text);
        timeText = findViewById(R.id.time_text);
        prevArrowView = findViewById(R.id.arrow_left);
        nextArrowView = findViewById(R.id.arrow_right);
        calendarIcon = findViewById(R.id.clock_icon);

        emptyLayout = findViewById(R.id.empty_layout);
        dateLayout = findViewById(R.id.date_layout);

        FrameLayout layoutMapView = findViewById(R.id.frame_map_view);
        // The map type is read only here, so a change made in SetMapTypeActivity shows the next
        // time this activity is created.
        mapController = new MapController(AppManager.getInstance().getMapModel().getMapType(),TrackActivity.this);
        mapController.onCreate(savedInstanceState,layoutMapView);

        geoCodeListener = new MapController.GeoCodeCallback() {
            @Override
            public void onGeoCodeResult(int code, String errMsg, LocalLatLng point, GeoCodeResultInfo addressInfo) {
                // Only show the result if it belongs to the currently selected point
                if (locationList != null
                        && currentIndex < locationList.size()
                        && locationList.get(currentIndex) != null
                        && !(Math.abs(point.getLat() - locationList.get(currentIndex).getFormatLat()) > 1e-14f)
                        && !(Math.abs(point.getLng() - locationList.get(currentIndex).getFormatLng()) > 1e-14f)) {
                    // The two tolerance checks above allow almost no difference, so a late result
                    // for a point that is no longer selected is dropped.
                    String addrTextString = null, detailTextString;
                    // Codes 12, 16 and 17 show an error line followed by "[code][errMsg]". For
                    // example, code 12 with message "x" gives "<type> | <out of range
                    // text>[12][x]". Every other code is treated as an address result.
                    if (code == 12)
                    {
                        addrTextString = getString(R.string.track_detail_text_error);
                        detailTextString = describePointType(locationList.get(currentIndex)) + " | "
                                + getString(R.string.map_error_out_of_range)
                                + String.format("[%1$s][%2$s]", String.valueOf(code), errMsg);
                    } else if (code == 16 || code == 17) {
                        addrTextString = getString(R.string.track_detail_text_error);
                        detailTextString = describePointType(locationList.get(currentIndex)) + " | "
                                + ErrorMessages.getErrorMessage(TrackActivity.this, code)
                                + String.format("[%1$s][%2$s]", String.valueOf(code), errMsg);
                    } else {
                        addrTextString = describeGeoAddress(addressInfo);
                        detailTextString = describePointType(locationList.get(currentIndex))
                                + " | " + addressInfo.getSimpleAddress()
                                + " (" + String.format(getString(R.string.track_poi_accuracy), locationList.get(currentIndex).getAccuracy()) + ")";
                    }

                    addressText.setText(addrTextString);
                    detailText.setText(detailTextString);
                }

            }
        };

        // Default icons. The start and end ones are replaced in drawTrackMarkers depending on how
        // far apart the first and last points are.
        st_bluePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue_point);
        endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.end_point);
        bluePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_point);
        st_middlePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.middle_point);
        st_lastPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.last_point);
        st_singlePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.only_point);

        if (AppManager.getInstance().getWatchSkinModel().isFootprintSupported()) {
            uploadFootprintUntil = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getUploadFootprintUntil();
        } else {
            // Nonzero, so the track view is still shown, while applyFootprintSetting hides the settings
            // text.
            uploadFootprintUntil = -1;
        }

        // Calendar.MONTH is zero-based, so one is added to give the dialog a 1-based month.
        calendar = Calendar.getInstance();
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH) + 1;

        // The date chooser covers the current month and the five before it
        Calendar tempCal = Calendar.getInstance();
        // With the day set to the 1st, going back five months from March gives October of the year
        // before, so the range spans six months.
        tempCal.set(Calendar.DAY_OF_MONTH, 1);
        tempCal.add(Calendar.MONTH, -5);

        int startYear = tempCal.get(Calendar.YEAR);
        int startMonth = tempCal.get(Calendar.MONTH) + 1;

        dateDialog = DateChooseDialog.newInstance();
        dateDialog.setDateRange(startYear, startMonth, endYear, endMonth);
        dateDialog.setSelectedDate(calendar);
        dateDialog.setOnDateChosenListener(new DateChooseDialog.OnDateChosenListener() {
            @Override
            public void onDateChosen(DateChooseDialog dialog, long time) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTimeInMillis(time);
                // A date after today shows a toast and leaves both the dialog and calendar
                // unchanged.
                if (DateUtil.calendarDayComparator.compare(newCalendar, Calendar.getInstance()) > 0) {
                    Toast.makeText(TrackActivity.this, getString(R.string.date_choose_tip), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    calendar.setTimeInMillis(time);
                }
                dialog.dismiss();
                clearTrackView();
                // Requests the chosen day from its first to its last moment, converted from
                // milliseconds to seconds.
                requestTrackPoints(DateUtil.startOfDay(calendar.getTimeInMillis()) / 1000L, DateUtil.endOfDay(calendar.getTimeInMillis()) / 1000L);
            }
        });
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                calendarIcon.setImageResource(R.drawable.day_default);
            }
        });

        // The camera is set up before applyFootprintSetting, which may clear the map and request
        // points.
        initMapCamera();
        applyFootprintSetting();

        if (AppManager.getInstance().getWatchSkinModel().isFootprintSupported()) {
            // The configChanged subscription below calls applyFootprintSetting again if the
            // fetched value differs from the current one.
            fetchFootprintSetting();
        }
        Subscription subscription = AppManager.getInstance().getMapModel().trackListChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // If the map isn't ready yet, drawing waits for its first idle callback.
                if (mapController.isMapReady())
                {
                    showTrackPoints();
                }else{
                    mapController.setOnMapIdleListener(new MapController.MapIdleListener() {
                        @Override
                        public void onMapIdle() {
                            showTrackPoints();
                        }
                    });
                }
            }
        });
        // Both subscriptions are stored under this activity's toString(), so onDestroy removes
        // both with a single call.
        SubscriptionManager.add(toString(), subscription);

        subscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer mask) {
                // Without footprint support uploadFootprintUntil stays -1, and config changes are
                // ignored.
                if (!AppManager.getInstance().getWatchSkinModel().isFootprintSupported()) {
                    return;
                }
                // Re-applying only on a change avoids clearing the map and repeating both requests
                // on every config update.
                if (uploadFootprintUntil != AppManager.getInstance().getWatchConfigModel().getWatchConfig().getUploadFootprintUntil()) {
                    uploadFootprintUntil = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getUploadFootprintUntil();
                    applyFootprintSetting();
                }
            }
        });
        SubscriptionManager.add(toString(), subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapController.onPause();
    }


    @Override
    protected void onDestroy() {
        // Unsubscribing first stops trackListChanged from calling showTrackPoints after the map
        // controller is destroyed.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
        mapController.onDestroy();
        st_bluePointBitmap.recycle();
        st_middlePointBitmap.recycle();
        bluePointBitmap.recycle();
        st_singlePointBitmap.recycle();
        endPointBitmap.recycle();
        st_lastPointBitmap.recycle();
    }

    private void initMapCamera() {
        // Starts two zoom levels below the maximum, centred on the map model's default position,
        // until a track is fitted.
        mapController.setZoomLevel(mapController.getMaxZoomLevel() - 2f);
        mapController.setCenter(new LocalLatLng(AppManager.getInstance().getMapModel().defaultLat, AppManager.getInstance().getMapModel().defaultLng
                ,AppManager.getInstance().getMapModel().defaultCoordType));
        mapController.refreshCamera();
    }


    /**
     * The left arrow steps to the next higher index and stops at pointCount - 1. onMarkerClick
     * also disables this arrow at that index.
     */
    public void onClickIvArrowLeft(View v) {
        if (currentIndex < pointCount - 1) {
            currentIndex += 1;
            pointSelectListener.onMarkerClick(markerByPoint.get(locationList.get(currentIndex)));
        }
    }


    /**
     * The right arrow steps back toward index 0. onMarkerClick disables it at index 0.
     */
    public void onClickIvArrowRight(View v) {
        if (currentIndex > 0) {
            currentIndex -= 1;
            pointSelectListener.onMarkerClick(markerByPoint.get(locationList.get(currentIndex)));
        }
    }

    public void onClickChooseDate(View v) {
        FragmentManager fm = getSupportFragmentManager();
        // Removing the fragment first means show is never called on a dialog that is still added.
        // The dismiss listener puts the calendar icon back.
        fm.beginTransaction().remove(dateDialog).commit();
        dateDialog.setSelectedDate(calendar);
        dateDialog.show(fm, TAG);
        calendarIcon.setImageResource(R.drawable.day_set_bg);
    }

    private void showTrackPoints() {
        locationList = AppManager.getInstance().getMapModel().getTrackList();
        // With no points only the tip is shown; clearTrackView has already emptied the map.
        if (locationList == null || locationList.size() == 0) {
            detailText.setText(R.string.track_tip_no_record);
            return;
        }
        timeText.setVisibility(View.VISIBLE);

        pointCount = locationList.size();
        // Markers are drawn only for up to 10000 points. Above that, markerByPoint is not rebuilt.
        if (pointCount >= 1 && pointCount <= 10000) {
            drawTrackMarkers();
        }

        // Walks the whole list. The point whose marker equals sign becomes current and gets a
        // selected icon, and every other point gets its unselected icon back. Null entries and
        // points without a marker are skipped. For example, with 3 points and sign being index 1's
        // marker, index 1 gets st_middlePointBitmap and both arrows are enabled, while index 0
        // gets bluePointBitmap and index 2 gets endPointBitmap.
        pointSelectListener = new MapController.MapMarkerClickListener() {
            @Override
            public void onMarkerClick(Object sign) {
                int j;
                if (locationList != null) {
                    j = 0;
                    while (j < locationList.size()) {
                        LocationInfo info = locationList.get(j);
                        if (info == null) {
                            ++j;
                            continue;
                        }
                        if (markerByPoint.get(info) == null) {
                            ++j;
                            continue;
                        }

                        if (markerByPoint.get(info).equals(sign)) {
                            currentIndex = j;

                            // An index that is both first and last means a single point, so both
                            // arrows are disabled.
                            if (j == 0 && j == pointCount - 1) {
                                mapController.setMarkerIcon(st_singlePointBitmap, sign);
                                setPrevArrowEnabled(false);
                                setNextArrowEnabled(false);
                            } else if (j == 0 || j == pointCount - 1) {
                                if (j == pointCount - 1) {
                                    mapController.setMarkerIcon(st_lastPointBitmap, sign);
                                    setPrevArrowEnabled(false);
                                    setNextArrowEnabled(true);
                                } else if (j == 0) {
                                    // The first of several points also uses st_singlePointBitmap.
                                    // Only the right arrow is disabled, since it steps toward
                                    // index 0.
                                    mapController.setMarkerIcon(st_singlePointBitmap, sign);
                                    setPrevArrowEnabled(true);
                                    setNextArrowEnabled(false);
                                }
                            } else {
                                mapController.setMarkerIcon(st_middlePointBitmap, sign);
                                setPrevArrowEnabled(true);
                                setNextArrowEnabled(true);
                            }

                            mapController.selectMarker(sign);

                            showPointInfo(info);

                        } else {

                            if (j == 0 && j == pointCount - 1) {
                                mapController.setMarkerIcon(bluePointBitmap, markerByPoint.get(info));
                            } else if (j == 0 || j == pointCount - 1) {
                                if (j == pointCount - 1) {
                                    mapController.setMarkerIcon(endPointBitmap, markerByPoint.get(info));
                                } else if (j == 0) {
                                    mapController.setMarkerIcon(bluePointBitmap, markerByPoint.get(info));
                                }
                            } else {
                                mapController.setMarkerIcon(st_bluePointBitmap, markerByPoint.get(info));
                            }
                        }

                        ++j;
                    }
                }
            }
        };
        mapController.setOnMarkerClickListener(pointSelectListener);
        // Selects the first point at once, which also starts its reverse geocode.
        currentIndex = 0;
        pointSelectListener.onMarkerClick(markerByPoint.get(locationList.get(currentIndex)));
    }

    private void drawTrackMarkers() {
        // distance stays -1 for a single point, so the combined-icon checks below fail.
        double distance = -1;
        float anchorU = 0.5f;
        if (pointCount > 1) {
            LocationInfo firstLoc = locationList.get(0);
            LocationInfo endLoc = locationList.get(pointCount - 1);
            distance = mapController.getDistance(new LocalLatLng(firstLoc.getFormatLat(), firstLoc.getFormatLng(), 11)
                    , new LocalLatLng(endLoc.getFormatLat(), endLoc.getFormatLng(), 11));
            // Start and end are almost at the same place: use the combined icons
            if (distance < 5.0) {
                // The first marker is anchored at 1 - 0.72 = 0.28 and the last at 0.72, so their
                // icons sit on opposite sides of the shared spot. When the points are apart, both
                // use 0.5.
                anchorU = 0.72f;
                endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.end_start_point);
                bluePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_start_point);
                st_lastPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.last_start_point);
                st_singlePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.only_start_point);
            } else {
                endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.end_point);
                bluePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_point);
                st_lastPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.last_point);
                st_singlePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.only_point);
            }
        } else {
            endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.end_point);
            bluePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_point);
            st_lastPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.last_point);
            st_singlePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.only_point);
        }
        List<Object> list = new ArrayList<>();
        List<LocalLatLng> points = new ArrayList<>();
        // Adds one marker per point and extends the map bounds with each point. A one-point track
        // gets only the first-point icon.
        for (int i = 0; i < locationList.size(); i++)
        {
            LocalLatLng point = new LocalLatLng(locationList.get(i).getFormatLat(), locationList.get(i).getFormatLng(), 11);
            points.add(point);
            mapController.includePoint(point);
            Object om = null;
            if (i == 0) {
                om = mapController.addMarker(point, bluePointBitmap, 1 - anchorU, 0.99f);
            } else if (i == locationList.size() - 1) {
                om = mapController.addMarker(point, endPointBitmap, anchorU, 0.99f);
            } else {
                om = mapController.addMarker(point, st_bluePointBitmap, 0.5f, 0.5f);
            }
            list.add(om);


        }

        // Fits all points while zooming in no further than two levels below the maximum.
        mapController.fitPoints(points, -.3f, (float) (mapController.getMaxZoomLevel() - 2));

        mapController.refreshMap();

        // The list is reversed for reorderMarkers and reversed back afterwards, so it can be
        // paired with locationList by index.
        Collections.reverse(list);
        list = mapController.reorderMarkers(list);

        View view;
        if (pointCount > 1 && distance < 5.0) {
            // The bubble goes on the last entry of the reordered list. Its text is same_bubble for
            // more than two points and same_same_bubble for exactly two.
            Object sign = list.get(pointCount - 1);

            String content = pointCount > 2 ? getString(R.string.same_bubble) : getString(R.string.same_same_bubble);
            view = getLayoutInflater().inflate(R.layout.iflytek_map_bubble, null);
            TextView textView = view.findViewById(R.id.bubbleTextView);
            textView.setHorizontallyScrolling(false);
            textView.setText(content);
            mapController.showInfoWindow(sign, view, -100, 0L);

        }
        Collections.reverse(list);


        // Rebuilt on every draw, pairing locationList index i with marker list index i.
        markerByPoint.clear();

        for (int i = 0; i < locationList.size(); i++) {
            markerByPoint.put(locationList.get(i), list.get(i));
        }
    }



    /**
     * Starts the reverse geocode, shows the point's time (seconds times 1000 gives milliseconds)
     * and a loading text until geoCodeListener fills in the address.
     */
    private void showPointInfo(LocationInfo trackload) {
        mapController.reverseGeoCode(geoCodeListener,
                new LocalLatLng(trackload.getFormatLat(), trackload.getFormatLng(), 11));
        timeText.setText(DateUtil.formatHourMinute(trackload.getCalcTime() * 1000L));
        addressText.setText(R.string.track_loading);
        detailText.setText("");
    }

    private void applyFootprintSetting() {
        // Any nonzero value shows the track view, reloads the selected day's points and requests
        // the dates that have data for the date dialog.
        if (uploadFootprintUntil != 0) {
            dateLayout.setClickable(true);
            calendarIcon.setVisibility(View.VISIBLE);
            if (AppManager.getInstance().getWatchSkinModel().isFootprintSupported()) {
                settingsText.setVisibility(View.VISIBLE);
            } else {
                settingsText.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.GONE);


            clearTrackView();
            requestTrackPoints(DateUtil.startOfDay(calendar.getTimeInMillis()) / 1000L, DateUtil.endOfDay(calendar.getTimeInMillis()) / 1000L);

            requestTrackList();

        } else {
            dateLayout.setClickable(false);
            dateText.setText(R.string.track_empty_not_on);
            calendarIcon.setVisibility(View.GONE);
            settingsText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Resets the selected day to today, so the next switch to the track view starts from
            // today.
            calendar = Calendar.getInstance();
        }
    }

    /**
     * Shows the selected date, empties the map and texts, and disables both arrows until a point
     * is selected again.
     */
    private void clearTrackView() {
        dateText.setText(DateUtil.formatDateOrToday(TrackActivity.this, calendar.getTimeInMillis()));
        mapController.clearInfoWindow();
        mapController.clearMap();
        addressText.setText(R.string.track_loading_mapdata);
        detailText.setText("");
        timeText.setVisibility(View.GONE);
        setPrevArrowEnabled(false);
        setNextArrowEnabled(false);
    }

    private void setPrevArrowEnabled(boolean isEnable) {
        if (isEnable) {
            prevArrowView.setImageResource(R.drawable.left_track_bg);
            prevArrowView.setClickable(true);
        } else {
            prevArrowView.setImageResource(R.drawable.left_track_now);
            prevArrowView.setClickable(false);
        }
    }

    private void setNextArrowEnabled(boolean isEnable) {
        if (isEnable) {
            nextArrowView.setImageResource(R.drawable.right_track_bg);
            nextArrowView.setClickable(true);
        } else {
            nextArrowView.setImageResource(R.drawable.right_track_now);
            nextArrowView.setClickable(false);
        }
    }


    /**
     * Type 1 is a track fix, type 5 is a beacon, and type 2 is split by accuracy: 120 gives
     * base_localization and 800 gives base_station. Any other type shows its number in full-width
     * brackets, for example "（7）".
     */
    private String describePointType(LocationInfo trackload) {
        String desc = "";
        switch (trackload.getType()) {
            case 1:
                desc = getString(R.string.map_footprint_type_track);
                break;
            case 2:
                if (trackload.getAccuracy() < 500) {
                    desc = getString(R.string.map_footprint_type_base_localization);
                } else {
                    desc = getString(R.string.map_footprint_type_base_station);
                }
                break;
            case 5:
                desc = getString(R.string.map_footprint_type_beacon);
                break;
            default:
                desc = "（" + trackload.getType() + "）";
        }

        return desc;
    }

    private String describeGeoAddress(GeoCodeResultInfo addressInfo) {
        String descString;
        // Uses the name of the first POI when there is one, otherwise the simple address.
        if (addressInfo.getPoiInfoList() == null || addressInfo.getPoiInfoList().isEmpty()) {
            descString = addressInfo.getSimpleAddress();
        } else {
            descString = getString(R.string.track_poi_near, ((MapPoiInfo) addressInfo.getPoiInfoList().get(0)).getName()) + getString(R.string.track_poi_near_add);
        }

        return descString;
    }

    /**
     * Asks for confirmation, and only the positive button sends the request to turn footprint
     * upload on.
     */
    public void onBtnOpenTrackClick(View view) {

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.app_tips)
                .setMessage(R.string.track_confirm_open)
                .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        requestUploadFootprint();
                    }
                }).setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).setCanceledOnTouchOutside(true).show();
    }

    /**
     * Fetches only the upload_footprint_until key. The step does nothing while the request is
     * Getting, and shows an error once it is done with a result other than 10000.
     */
    private void fetchFootprintSetting() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone() && request.resultCode != 10000) {
                    ErrorDialogHelper.showErrorCode(TrackActivity.this, R.string.get_user_data_error, request.resultCode);
                }
            }
        });
        List<String> keys = new ArrayList<>();
        keys.add("upload_footprint_until");
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, keys);
    }


    /**
     * The step runs as the request changes state: a loading dialog is shown while Getting and
     * dismissed when done. Any result other than 10000 shows an error, and the points themselves
     * are read from the map model in showTrackPoints.
     */
    private void requestTrackPoints(final long startSeconds, final long endSeconds) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TrackActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TrackActivity.this, R.string.load_track_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestTrack(request, String.valueOf(startSeconds), String.valueOf(endSeconds));
    }

    /**
     * Asks for the dates that have data over the same six-month window as the date dialog, and
     * passes the "list" extra to the dialog as marked dates.
     */
    private void requestTrackList()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone()) {

                    if (request.resultCode == 10000) {
                        List list = (List) request.extras.get("list");
                        dateDialog.setMarkedDates(list);
                    } else {
                        ErrorDialogHelper.showErrorCode(TrackActivity.this, R.string.app_tips, request.resultCode);
                    }
                }
            }
        });

        Calendar newCal = Calendar.getInstance();
        long endTime = DateUtil.endOfDay(newCal.getTimeInMillis()) / 1000L;
        // The window runs from the start of the 1st of the month five months back to the end of
        // today.
        newCal.set(Calendar.DAY_OF_MONTH,1);
        newCal.add(Calendar.MONTH,-5);
        long startTime = DateUtil.startOfDay(newCal.getTimeInMillis()) / 1000L;
        AppManager.getInstance().getMapModel().requestTrackDates(request, startTime, endTime);
    }

    private void requestUploadFootprint() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TrackActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TrackActivity.this, R.string.app_tips, request.resultCode);
                    }
                }
            }
        });

        // The setting is written for the watch that is currently selected.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // The requested value is -1. Any nonzero value makes applyFootprintSetting show the track view.
        AppManager.getInstance().getWatchConfigModel().setUploadFootprintUntil(request,watchId,-1L);
    }
}
