/*
 * Edits one electronic fence on a map, or creates one when the id is "-1". The fence object comes
 * from the map model by id, and the id survives recreation through onSaveInstanceState. onCreate
 * builds the MapController first; initMap lets a map tap move the fence center, and initViews
 * draws the circle and marker and wires the seek bar, name field and submit button. Choosing the
 * remind way is handed to another activity with request code 12, and its result copies trigger
 * time, type and week back into the fence. Save and delete send TokenRequests through the model;
 * the screen closes on result code 10000, otherwise an error dialog is shown.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.Map.CoordinateConverter;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.Map;

public class ElectronicFenceSetActivity extends BaseActivity
{
    /**
     * Every control edits this object in place. Its setters are called without a null check,
     * including in add mode, so the model has to return an object for the id.
     */
    private ElectronicFenceInfo fenceInfo;
    private String fenceId;
    private MapController mapHelper;
    /**
     * These are opaque handles returned by mapHelper's addMarker and addCircle. They are passed
     * back to move the marker and to move or resize the circle.
     */
    private Object centerMarker;
    private Object rangeCircle;
    private SeekBar rangeSeekBar;
    private TextView rangeText;
    private EditText nameEdit;
    private TextView remindWayText;
    private ImageView deleteIcon;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_fence_set);

        // After recreation the saved id is used; otherwise the id comes from the launching intent.
        if (savedInstanceState != null) {
            fenceId = savedInstanceState.getString("INTENT_KEY_ELECTRONICFENCE_ID");
        } else {
            fenceId = getIntent().getStringExtra("INTENT_KEY_ELECTRONICFENCE_ID");
        }
        fenceInfo = AppManager.getInstance().getMapModel().getElectronicFence(fenceId);

        FrameLayout mapView = findViewById(R.id.map_view);
        mapHelper = new MapController(AppManager.getInstance().getMapModel().getMapType(), this);
        // The map has to be created before initMap and initViews, which both use
        // mapHelper.
        mapHelper.onCreate(savedInstanceState, mapView);

        // The click listener reads rangeCircle and centerMarker only when tapped. initViews
        // assigns both right after this call.
        initMap();
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The map view is driven by forwarding each activity lifecycle call to mapHelper.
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
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_ELECTRONICFENCE_ID", fenceId);
    }

    private void initMap()
    {
        // Zooms out by 4 levels from the map's current zoom.
        mapHelper.setZoomLevel(mapHelper.getZoomLevel() - 4f);
        // Tapping the map moves the fence center, its circle and marker there
        mapHelper.setOnMapClickListener(new MapController.MapClickListener2() {
            @Override
            public void onMapClick(double latitude, double longitude) {
                fenceInfo.setLat(String.valueOf(latitude));
                fenceInfo.setLon(String.valueOf(longitude));
                LocalLatLng latLng = new LocalLatLng(latitude, longitude, 11);
                mapHelper.setCircleCenter(latLng, rangeCircle);
                mapHelper.animateTo(latLng, 1000L);
                mapHelper.setMarkerPosition(latLng, centerMarker);
            }
        });
    }

    private void initViews()
    {
        rangeSeekBar = findViewById(R.id.range_seekBar);
        rangeText = findViewById(R.id.text_range);
        nameEdit = findViewById(R.id.edit_name);
        remindWayText = findViewById(R.id.text_remind_way);
        deleteIcon = findViewById(R.id.iv_delete_electronic_fence);

        // In add mode the delete icon is hidden and the center starts at the device's last
        // position known to the model.
        if (fenceId.equals("-1")) {
            setTitleRes(R.string.toolbar_title_add_electronic_fence);
            deleteIcon.setVisibility(View.GONE);

            double currentLat = AppManager.getInstance().getMapModel().currentLat;
            double currentLng = AppManager.getInstance().getMapModel().currentLon;
            // Positions of coordinate type 10 are converted before use
            if (AppManager.getInstance().getMapModel().currentCoordinateType == 10) {
                // The converted position is read back from the map entries "lat" and "lon".
                Map<String, Double> converted = CoordinateConverter.convert(currentLat, currentLng);
                currentLat = converted.get("lat");
                currentLng = converted.get("lon");
            }
            fenceInfo.setLat(String.valueOf(currentLat));
            fenceInfo.setLon(String.valueOf(currentLng));
        } else {
            setTitleRes(R.string.toolbar_title_edit_data);
            deleteIcon.setVisibility(View.VISIBLE);
        }

        // In both modes the map is centered on the position stored in fenceInfo.
        LocalLatLng latLng = new LocalLatLng(fenceInfo.getFormatLat(), fenceInfo.getFormatLng(), 11);
        mapHelper.moveTo(latLng);
        // Existing overlays are cleared before adding, so exactly one circle and one marker are on
        // the map.
        mapHelper.clearOverlays();
        // The circle radius is the fence range; the seek bar later resizes it through
        // updateCircleRadius.
        rangeCircle = mapHelper.addCircle(latLng, fenceInfo.getRange(), getResources().getColor(R.color.icon_color_orange));
        mapHelper.setCircleStroke(getResources().getColor(R.color.transparent_gray_bg), 1, rangeCircle);
        // The anchor of 0.5, 0.5 centers the home icon on the fence point.
        centerMarker = mapHelper.addMarker(latLng, BitmapFactory.decodeResource(getResources(), R.drawable.map_ic_home), 0.5f, 0.5f, false, 0L);

        TextView tvSubmit = findViewById(R.id.text_right);
        tvSubmit.setText(R.string.accomplish);
        tvSubmit.setVisibility(View.VISIBLE);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                // The checks run in order: empty name, then a name longer than 20 characters (21
                // characters is rejected), then type -1, which means no remind way has been chosen
                // yet.
                if (TextUtils.isEmpty(name)) {
                    ErrorDialogHelper.showErrorResId(ElectronicFenceSetActivity.this, R.string.title_electronic_fence_name_invalid_null);
                } else if (name.length() > 20) {
                    ErrorDialogHelper.showErrorResId(ElectronicFenceSetActivity.this, R.string.title_electronic_fence_name_invalid_too_long);
                } else if (fenceInfo.getType() == -1) {
                    ErrorDialogHelper.showErrorResId(ElectronicFenceSetActivity.this, R.string.title_electronic_remind_way_null);
                } else {
                    fenceInfo.setName(name);
                    // Small fences need an extra confirmation before saving
                    if (fenceInfo.getRange() <= 300) {
                        (new CommonDialog.AlertDialogBuilder(ElectronicFenceSetActivity.this))
                                .setTitle(R.string.title_operate_failed)
                                .setMessage(getString(R.string.title_electronic_fence_too_small))
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.accomplish, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        saveFence();
                                    }
                                })
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .show();
                    }
                    else {
                        saveFence();
                    }
                }
            }
        });

        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stands for a range of 100 meters
                rangeText.setText(String.valueOf(progress + 100) + getString(R.string.meter));
                fenceInfo.setRange(progress + 100);
                // Resizes the circle on every progress change, so the map follows the bar while it
                // is dragged.
                updateCircleRadius();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        nameEdit.setText(fenceInfo.getName());
        nameEdit.setSelection(nameEdit.length());
        remindWayText.setText(AppManager.getInstance().getMapModel().getRemindWayText(this, fenceInfo));
        // The initial progress is set only after the first layout pass. The listener removes
        // itself, so this runs once.
        rangeSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rangeSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Setting the progress fires onProgressChanged, which sets the range back to
                // progress + 100 and updates the text and circle. For example, range 500 becomes
                // progress 400 and then range 500 again.
                rangeSeekBar.setProgress(fenceInfo.getRange() - 100);
            }
        });
    }

    /**
     * Restores the name and remind-way text from fenceInfo after returning from the remind-way
     * screen.
     */
    private void refreshViews() {
        nameEdit.setText(fenceInfo.getName());
        remindWayText.setText(AppManager.getInstance().getMapModel().getRemindWayText(this, fenceInfo));
    }

    private void updateCircleRadius() {
        mapHelper.setCircleRadius(fenceInfo.getRange(), rangeCircle);
    }

    public void onClickLlRemindWay(View v)
    {
        // The typed name is stored first, so refreshViews can restore it when this screen
        // comes back.
        fenceInfo.setName(nameEdit.getText().toString());
        Intent intent = new Intent(this, ElectronicFenceSetRemindWayActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
        // Request code 12 is matched in onActivityResult.
        startActivityForResult(intent, 12);
    }

    public void onClickIvDeleteFence(View v)
    {
        (new CommonDialog.AlertDialogBuilder(this))
                .setTitle(R.string.title_operate_failed)
                .setMessage(getString(R.string.title_sure_to_delete) + getString(R.string.toolbar_title_electronic_fence) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteFence();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When no result data comes back, the fence is left unchanged and the views are not
        // refreshed.
        if (data == null) {
            return;
        }

        switch(requestCode) {
            case 12:
                ElectronicFenceInfo fence =
                        (ElectronicFenceInfo) data.getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
                // Only trigger time, type and week are copied, so the name, range and center
                // edited on this screen are kept.
                fenceInfo.setTriggerTime(fence.getTriggerTime());
                fenceInfo.setType(fence.getType());
                fenceInfo.setWeek(fence.getWeek());
                break;
            default:
                break;
        }
        // Refreshes for every request code that returns data, not only 12.
        refreshViews();
    }

    private void deleteFence() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            ElectronicFenceSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ElectronicFenceSetActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ElectronicFenceSetActivity.this, R.string.title_operate_failed, request.resultCode);
                    }
                }
            }
        });
        // Deletes by fenceId. On success the screen closes; the list screen reloads only when the
        // model reports a change.
        AppManager.getInstance().getMapModel().requestDeleteElectronicFence(request, fenceId);
    }

    private void saveFence() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            ElectronicFenceSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ElectronicFenceSetActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ElectronicFenceSetActivity.this, R.string.title_operate_failed, request.resultCode);
                    }
                }
            }
        });
        // The same model call is used for new and existing fences. It sends fenceInfo with every
        // edit made on this screen.
        AppManager.getInstance().getMapModel().requestSetElectronicFence(request, fenceInfo);
    }
}
