/*
 * Shows and toggles the watch setting that auto-deletes expired schedules. onCreate subscribes to
 * the watch config model's change events, asks the model to fetch the full config for the current
 * watch, and then paints the icon from whatever config is cached. Each later change event repaints
 * it. A tap sends the inverted switch value through setSwitch, and the icon follows only when the
 * model reports a changed config. Both requests show a shared loading dialog while in progress and
 * an error dialog for any result code other than 10000.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 日程设置Activity
 */
public class ScheduleSettingActivity extends BaseActivity {
    /**
     * Selected means the config's auto-delete value is 1; toggleAutoDeleteSchedule derives the
     * value to send from this selection.
     */
    private ImageView autoDeleteIcon;
	/**
	 * 数据正在加载UI
	 */
	private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_setting);

        // refreshViews below runs only after the listener is registered, so no config change is
        // missed.
        setTitleRes(R.string.set_alarm);

        autoDeleteIcon = findViewById(R.id.icon_AutoDeleteSchedule);

        // Each config-changed event repaints from the model's cached config; the Integer payload
        // is ignored.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer integer) {
                refreshViews();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        loadWatchConfig();
        // Paints from whatever config is cached at this point, also when loadWatchConfig returned
        // early.
        refreshViews();

    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    private void refreshViews() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        // A null config leaves the icon as it is; any value other than 1 unselects it.
        if (watchConfigInfo != null) {
            if (autoDeleteIcon != null) {
                autoDeleteIcon.setSelected(watchConfigInfo.getAutoDeleteTimeoutSchedule() == 1);
            }
        }
    }

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute requires.
     */
    public void onClickIvAutoDeleteSchedule(View v) {
        toggleAutoDeleteSchedule();
    }

    private void loadWatchConfig() {

        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Without a current watch id nothing is fetched and no dialog appears.
        if (TextUtils.isEmpty(watchId)) {
            return;
        }

        TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep() {

            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ScheduleSettingActivity.this, R.string.error_sync_watch_state,
                                request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().fetchAllConfig(request);
    }

    // 切换自动删除过期日程
    private void toggleAutoDeleteSchedule() {
        // The new value is the inverse of the icon state, 1 when it is not selected. The icon
        // itself changes only in refreshViews, after the config-changed event.
        final int newValue = autoDeleteIcon.isSelected() ? 0 : 1;

        TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep() {

            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ScheduleSettingActivity.this, R.string.error_set_auto_delete_schedule,
                                request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().setSwitch(request, newValue, 7);
    }

}
