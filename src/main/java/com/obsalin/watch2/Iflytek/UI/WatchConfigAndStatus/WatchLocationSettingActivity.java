/*
 * Shows and edits two config keys of the current watch, "location_mode" and "sms_report_position".
 * onCreate finds the views, subscribes to the model's config-changed stream, draws the views from
 * the stored config and then asks the watch for both keys. Each tap only sends a value through a
 * WatchConfigModel setter and never sets a view itself, so the rows change only when refreshViews
 * runs again. The initial load and every save share one loading-dialog field, and the subscription
 * lives under this activity's toString() key until onDestroy removes it.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchFeatureConfig;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;

import rx.Subscription;
import rx.functions.Action1;

/**
 * How the current watch locates: one of three modes, with the skin's tip for the chosen one, and
 * whether it answers a contact's text message with its position. Each tap is sent at once; the
 * views show the stored values.
 */
public class WatchLocationSettingActivity extends BaseActivity {
    /**
     * "location_mode" values. 0 is also what a watch with no stored mode reads as.
     */
    private static final int LOCATION_MODE_NORMAL = 0;
    /**
     * The mode rows are matched against these constants by exact equality, so a stored mode
     * outside 0, 1 and 2 selects no row.
     */
    private static final int LOCATION_MODE_EXACT = 1;
    private static final int LOCATION_MODE_ROUGH = 2;

    private TextView exactModeText;
    private TextView normalModeText;
    private TextView roughModeText;
    private TextView modeTipText;
    private TextView smsReportSwitch;
    /**
     * Shared by the load request and every save request: each step passes the current reference to
     * showLoading and stores what it returns, and dismissLoading is given whatever reference was
     * stored last.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_location_setting);
        initViews();

        // Every emission triggers a full refresh; the Integer it carries is not read.
        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        // The key is this.toString(), the same string onDestroy passes to removeSubscriptions, so
        // the refresh callback is dropped together with this activity.
        SubscriptionManager.addSubscription(this.toString(), configChanged);

        // The views first show whatever the model already holds, before the fetch below has any
        // answer; later changes reach them through the subscription above.
        refreshViews();
        loadLocationConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews() {
        setTitleRes(R.string.location_setting_title);
        exactModeText = findViewById(R.id.tv_location_mode_exact);
        normalModeText = findViewById(R.id.tv_location_mode_normal);
        roughModeText = findViewById(R.id.tv_location_mode_rough);
        modeTipText = findViewById(R.id.tv_location_mode_tip);
        smsReportSwitch = findViewById(R.id.tv_sms_report_position_switch);

        exactModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocationMode(LOCATION_MODE_EXACT);
            }
        });
        normalModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocationMode(LOCATION_MODE_NORMAL);
            }
        });
        roughModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocationMode(LOCATION_MODE_ROUGH);
            }
        });
        smsReportSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value sent is the opposite of what the switch shows: selected sends 0, not
                // selected sends 1. The switch itself is left as it is until the stored config
                // changes and refreshViews runs.
                saveSmsReportPosition(smsReportSwitch.isSelected() ? 0 : 1);
            }
        });
    }

    private void refreshViews() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        // Example: a stored mode of 5 leaves all three rows unselected, but the tip below still
        // takes the normal-mode branch, because that branch is the final else.
        int locationMode = watchConfigInfo.getLocationMode();
        exactModeText.setSelected(locationMode == LOCATION_MODE_EXACT);
        normalModeText.setSelected(locationMode == LOCATION_MODE_NORMAL);
        roughModeText.setSelected(locationMode == LOCATION_MODE_ROUGH);
        // Only a stored value of exactly 1 shows the switch on; 0 or any other number shows it
        // off.
        smsReportSwitch.setSelected(watchConfigInfo.getSmsReportLocation() == 1);

        // The skin's tip wins; the app's own text stands in when the skin has none.
        WatchFeatureConfig skin = AppManager.getInstance().getWatchSkinModel();
        String tip;
        int defaultTipRes;
        if (locationMode == LOCATION_MODE_EXACT) {
            tip = skin.getLocationModeExactTip(this);
            defaultTipRes = R.string.location_mode_exact_tip;
        } else if (locationMode == LOCATION_MODE_ROUGH) {
            tip = skin.getLocationModeRoughTip(this);
            defaultTipRes = R.string.location_mode_rough_tip;
        } else {
            tip = skin.getLocationModeNormalTip(this);
            defaultTipRes = R.string.location_mode_normal_tip;
        }
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the app's
        // string for the mode.
        modeTipText.setText(TextUtils.isEmpty(tip) ? getString(defaultTipRes) : tip);
    }

    /**
     * Both keys are fetched in one request, so a single loading dialog and at most one error cover
     * the whole load.
     */
    private void loadLocationConfig() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchLocationSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Any result code other than 10000 shows the load-failed message together with
                    // that code; on 10000 the step only closes the dialog.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchLocationSettingActivity.this, R.string.location_setting_load_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, Arrays.asList("location_mode", "sms_report_position"));
    }

    /**
     * The watch id is read at tap time, so the save goes to whichever watch is current at that
     * moment.
     */
    private void saveLocationMode(int locationMode) {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setLocationMode(createSaveRequest(), watchId, locationMode);
    }

    private void saveSmsReportPosition(int smsReportPosition) {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setSmsReportPosition(createSaveRequest(), watchId, smsReportPosition);
    }

    /**
     * Every save builds a new request. Its one step runs as the request's state changes: the
     * Getting state shows the loading dialog, and the done state closes it and shows the
     * save-failed message when the code is not 10000.
     */
    private TokenRequest createSaveRequest() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchLocationSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchLocationSettingActivity.this, R.string.location_setting_save_failed, request.resultCode);
                    }
                }
            }
        });
        return request;
    }
}
