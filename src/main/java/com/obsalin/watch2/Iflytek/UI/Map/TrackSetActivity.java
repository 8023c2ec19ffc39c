/*
 * Shows and changes how long the current watch keeps uploading its footprint track. The stored
 * value is read from the watch config: 0 means off, -1 means always on, and any other value is the
 * end time in milliseconds. The switch icon and a bottom sheet of options each send a new value
 * through a token request. The views are redrawn only when the config-changed stream emits, and
 * that subscription is registered under this activity's toString and removed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 轨迹开关设置
 */
public class TrackSetActivity extends BaseActivity {
    /**
     * Shows the current mode: empty when off, the permanent-on text, or the formatted end time.
     */
    private TextView modeText;
    private TextView statusText;
    private ImageView switchIcon;
    private TextItemAdapter optionAdapter;

    /**
     * Built in code rather than from the layout, and used as the whole content of the bottom
     * sheet.
     */
    private RecyclerView optionList;
    private BottomSheetDialog sheetDialog;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_set);
        // Must run before initViews, which hands optionAdapter to the RecyclerView. In the
        // other order the list would get a null adapter.
        initOptionAdapter();
        initViews();
        // Needs the views looked up in initViews. It runs once here, then again on every
        // config change.
        refreshViews();
        // The emitted sequence number is ignored; any emission re-reads the whole config.
        rx.Subscription sub = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer configCmdSeq) {
                refreshViews();
            }
        });
        // The same toString key is passed to remove in onDestroy, so the two must match.
        SubscriptionManager.add(TrackSetActivity.this.toString(), sub);
    }

    @Override
    protected void onDestroy() {
        // Uses the key from onCreate, so config changes stop driving refreshViews for this
        // activity.
        SubscriptionManager.remove(TrackSetActivity.this.toString());
        super.onDestroy();
    }

    private void initOptionAdapter(){
        // The order items are added here is the order they appear in the sheet.
        ArrayList<TextItemAdapter.ItemData> dataList = new ArrayList<>();
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.blackText),
                getString(R.string.open_long_time), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                // -1永远开启轨迹追踪
                setUploadFootprintUntil(-1);
            }
        }));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.blackText),
                getString(R.string.open_today), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                // 23:59:59 local time today; the milliseconds are left as they were when the
                // calendar was created.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                setUploadFootprintUntil(calendar.getTimeInMillis());
            }
        }));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.blackText),
                getString(R.string.open_today2), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                // Two more days past the end of today, so tracking covers today plus the next two
                // days.
                calendar.add(Calendar.DAY_OF_YEAR, 2);
                setUploadFootprintUntil(calendar.getTimeInMillis());
            }
        }));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.blackText),
                getString(R.string.open_week), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                // Six more days past the end of today, which gives seven calendar days counting
                // today.
                calendar.add(Calendar.DAY_OF_YEAR, 6);
                setUploadFootprintUntil(calendar.getTimeInMillis());
            }
        }));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.blackText),
                getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cancel row does more than close the sheet: it also sends 0 and turns
                // tracking off.
                sheetDialog.dismiss();
                // 0关闭轨迹
                setUploadFootprintUntil(0);
            }
        }));
        // Only the items are built here. sheetDialog is assigned later in initViews, which is
        // fine because these listeners fire only after the sheet is shown.
        optionAdapter = new TextItemAdapter(dataList);
    }

    private void initViews(){
        setTitleRes(R.string.trace_switch_setting);
        modeText = findViewById(R.id.tv_tracktemp_mode);
        statusText = findViewById(R.id.tv_tracktemp_status);
        switchIcon = findViewById(R.id.iv_trackset);
        optionList = new RecyclerView(this);
        optionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        optionList.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, false));
        optionList.setHasFixedSize(true);
        optionList.setAdapter(optionAdapter);

        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(optionList);

        // optionList has a parent only after setContentView has wrapped it in the sheet's
        // container, so this lookup must follow that call.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) optionList.getParent());
        sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resets the sheet to collapsed on dismiss so the next show does not start from
                // the state left by the last drag.
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is selected for any nonzero value, so a tap sends 0 when tracking is on
                // and -1 when it is off. The icon itself changes only after refreshViews.
                if(switchIcon.isSelected()){
                    setUploadFootprintUntil(0);
                }else{
                    // 永远开启
                    setUploadFootprintUntil(-1);
                }
            }
        });
    }

    public void onClickLlMode(View view){
        // The sheet and its options are built in initViews, which must have run before this is
        // called.
        sheetDialog.show();
    }

    public void onClickLlSwitch(View view){
    }

    private void refreshViews() {
        // 轨迹上传日期时间戳 0为关闭状态 -1为永久开启状态
        long uploadFootprintUntil = AppManager.getInstance().getWatchConfigModel()
                .getWatchConfig().getUploadFootprintUntil();

        // 0 clears the mode text and deselects the icon, -1 shows the permanent text, and any
        // other value is formatted as a date and time into open_time.
        if(uploadFootprintUntil == 0){
            modeText.setText("");
            switchIcon.setSelected(false);
        }else{
            if(uploadFootprintUntil == -1){
                modeText.setText(R.string.open_long_time);
            }else{
                modeText.setText(getString(R.string.open_time,
                        DateUtil.formatFullDateTime(this, uploadFootprintUntil)));
            }
            switchIcon.setSelected(true);
        }
    }

    /**
     * Views are not changed here. They follow the config only when refreshViews runs, as it
     * does from the config-changed subscription.
     */
    private void setUploadFootprintUntil(long time){
        // The step runs as the request changes state: while it is Getting it shows the loading
        // dialog, and once it is done it dismisses that dialog.
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep(){
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is kept in the field so the done branch can dismiss the
                    // same one.
                    loadingDialog = LoadingDialogHelper.showLoading(TrackSetActivity.this, loadingDialog);
                } else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only a result code of 10000 counts as success; any other code is shown in an
                    // error dialog together with the code.
                    if(request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TrackSetActivity.this, R.string.op_failed,
                                request.resultCode);
                    }
                }
            }
        });

        // The watch id is read when the request is sent, so the change goes to whichever watch is
        // current at that moment.
        String deviceId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setUploadFootprintUntil(request, deviceId, time);
    }
}
