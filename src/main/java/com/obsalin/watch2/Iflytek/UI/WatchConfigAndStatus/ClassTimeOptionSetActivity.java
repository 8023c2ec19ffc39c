/*
 * Edits the two class time options, the emergency call flag and the holiday flag, held as the
 * selected state of two check images. onCreate binds the views, subscribes to the model's config
 * change stream and requests the class_time_option field; each emission copies the model's values
 * onto the check marks in refreshViews. Tapping a row only flips its mark on screen. The title
 * text's save action builds a new ClassTimeOptionInfo from both marks and sends it with the
 * current watch id, closing the screen on result code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeOptionInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ClassTimeOptionSetActivity extends BaseActivity{

    /**
     * Their selected state is the only copy of the edited values: save reads it, and refreshViews
     * overwrites it.
     */
    private ImageView emergencyCallCheck;
    private ImageView holidayCheck;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_option_set);
        // Must run before the subscription and the config request, because refreshViews reads
        // emergencyCallCheck and holidayCheck, which are bound here.
        initViews();

        Subscription watchTypeChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });

        // Removed in onDestroy through the same toString key.
        SubscriptionManager.addSubscription(this.toString(), watchTypeChanged);
        // Requests the class_time_option field. The check marks are set by refreshViews, either
        // from the subscription or directly on failure.
        loadOptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    private void initViews(){
        setTitleRes(R.string.label_timing_period_option);
        TextView tvSet = findViewById(R.id.tv_title);
        // On this screen the title text view acts as the save button.
        tvSet.setVisibility(View.VISIBLE);
        tvSet.setText(R.string.common_save);
        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each flag is sent as 1 when its mark is selected and 0 otherwise, so a row
                // hidden by the skin checks still contributes whatever state its mark holds.
                ClassTimeOptionInfo classTimeOptionInfo = new ClassTimeOptionInfo();
                if(emergencyCallCheck.isSelected()) {
                    classTimeOptionInfo.setAllowEmergencyCall(1);
                }else{
                    classTimeOptionInfo.setAllowEmergencyCall(0);
                }
                if(holidayCheck.isSelected()){
                    classTimeOptionInfo.setHolidayAllow(1);
                }else{
                    classTimeOptionInfo.setHolidayAllow(0);
                }
                saveOptions(classTimeOptionInfo);
            }
        });
        emergencyCallCheck = findViewById(R.id.iv_classtime_option_emergencycall_check);
        holidayCheck = findViewById(R.id.iv_classtime_option_holiday_check);
        LinearLayout lnEmergencyCall = findViewById(R.id.ll_classtime_option_emergencycall);
        LinearLayout lnHoliday = findViewById(R.id.ll_classtime_option_holiday);
        TextView tvEmergencyCall= findViewById(R.id.tv_classtime_emergencycall_label);
        // Each row is shown only when the skin model enables its option; the emergency call label
        // text also comes from the skin model.
        if (AppManager.getInstance().getWatchSkinModel().isEmergencyCallOptionEnabled(this)){
            lnEmergencyCall.setVisibility(View.VISIBLE);
            tvEmergencyCall.setText(AppManager.getInstance().getWatchSkinModel().getClasstimeEmergencyCallTip(this));
        } else {
            lnEmergencyCall.setVisibility(View.GONE);
        }
        if(AppManager.getInstance().getWatchSkinModel().isHolidayOptionEnabled(this)) {
            lnHoliday.setVisibility(View.VISIBLE);
        }else{
            lnHoliday.setVisibility(View.GONE);
        }

    }

    private void refreshViews(){
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        // Returns without touching the marks when no config or option info is held yet, so they
        // keep their current state from the layout or earlier taps.
        if(watchConfigInfo == null || watchConfigInfo.getClassTimeOptionInfo() == null) {
            return;
        }
        // Only the value 1 selects a mark; 0 or any other value clears it. For example,
        // allowEmergencyCall 1 with holidayAllow 0 leaves only the emergency call mark selected.
        if(watchConfigInfo.getClassTimeOptionInfo().getAllowEmergencyCall() == 1) {
            emergencyCallCheck.setSelected(true);
        } else {
            emergencyCallCheck.setSelected(false);
        }
        if(watchConfigInfo.getClassTimeOptionInfo().getHolidayAllow() == 1) {
            holidayCheck.setSelected(true);
        } else {
            holidayCheck.setSelected(false);
        }
    }

    /**
     * 开关  是否允许上课时间使用紧急呼叫功能
     * @param view
     */
    public void onIvAllowEmergencyCallClick(View view) {
        // Flips only the on-screen state; nothing is sent until the save action runs.
        if(emergencyCallCheck.isSelected()) {
            emergencyCallCheck.setSelected(false);
        } else {
            emergencyCallCheck.setSelected(true);
        }

    }

    /**
     * 开关  是否允许法定节假日不上课
     * @param view
     */
    public void onIvAllowHolidayClick(View view) {
        if(holidayCheck.isSelected()) {
            holidayCheck.setSelected(false);
        } else {
            holidayCheck.setSelected(true);
        }
    }

    /**
     * Query all the time management options.
     */
    private void loadOptions()
    {
        TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ClassTimeOptionSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On failure, refreshViews runs before the error dialog, so the marks still
                    // show any option values the model held before the request.
                    if (request.resultCode != 10000) {
                        refreshViews();
                        ErrorDialogHelper.showErrorCode(ClassTimeOptionSetActivity.this, R.string.error_loading_time_fields, request.resultCode);
                    }
                }
            }
        });

        // Limits the fetch to the single field this screen displays.
        List<String> refreshFields = new ArrayList<>();
        refreshFields.add("class_time_option");

        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, refreshFields);
    }

    /**
     * 保存到网络
     * @param classTimeOptionInfo
     */
    private void saveOptions(final ClassTimeOptionInfo classTimeOptionInfo) {
        TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ClassTimeOptionSetActivity.this, loadingDialog);
                }else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // A result code of 10000 closes the screen; any other code keeps it open with
                    // the edited marks intact.
                    if(request.resultCode == 10000) {
                        ClassTimeOptionSetActivity.this.finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ClassTimeOptionSetActivity.this, R.string.error_save_time_fields, request.resultCode);
                    }
                }
            }
        });

        // Read at save time, so the options go to whichever watch is current at that moment.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        AppManager.getInstance().getWatchConfigModel().setClassTimeOption(request, watchId, classTimeOptionInfo);
    }

}
