/*
 * Shows the stored data-limit switch and limit number, then asks the server for the whole config;
 * a subscription to config changes redraws the views whenever the model reports one. Tapping the
 * switch or save goes through saveLimit, which checks the typed number before anything is sent.
 * Each request carries a step that shows a shared loading dialog while it is getting and, when
 * done, dismisses it and reports any result code other than 10000. The switch state is set only in
 * refreshViews, never by the tap itself.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The watch's mobile data limit: the data-limit switch (type 10) and its monthly limit in MB. Both
 * go to the server together; the screen shows the stored config, which the model updates when the
 * server takes the change.
 */
public class DataLimitActivity extends BaseActivity {
    /**
     * Upper bound of the limit in MB; a longer number either fails to parse or exceeds this, so
     * nothing above 99999 is sent.
     */
    private static final int MAX_LIMIT_MB = 99999;

    private ImageView limitSwitch;
    private EditText limitEdit;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_limit);
        setTitleRes(R.string.data_limit_title);

        limitSwitch = findViewById(R.id.iv_data_limit_switch);
        limitEdit = findViewById(R.id.et_data_limit);
        TextView tipText = findViewById(R.id.tv_data_limit_tip);
        tipText.setText(AppManager.getInstance().getWatchSkinModel().getDataLimitTip(this));

        limitSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch shows the stored mode, so a selected switch sends 0 and an unselected
                // one sends 1, which then needs a valid number in the box.
                saveLimit(limitSwitch.isSelected() ? 0 : 1);
            }
        });
        findViewById(R.id.tv_data_limit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save always means on: it resends mode 1 with the number typed.
                saveLimit(1);
            }
        });

        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        // The emitted value is ignored; any config change redraws both views from
                        // the model.
                        refreshViews();
                    }
                });
        // Filed under this activity's toString() key so that onDestroy can drop it.
        SubscriptionManager.addSubscription(this.toString(), configChanged);

        refreshViews();
        loadLimit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void refreshViews() {
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        // Selected only for mode exactly 1; any other stored mode shows as off.
        limitSwitch.setSelected(info.getDataLimitMode() == 1);
        // A stored limit of 0 or below leaves the box empty; each redraw replaces whatever the
        // user had typed.
        limitEdit.setText(info.getDataLimitNumber() > 0 ? String.valueOf(info.getDataLimitNumber()) : "");
    }

    private void loadLimit() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // showLoading is handed the current dialog and its return is kept, so the load
                    // and save requests share one dialog field.
                    loadingDialog = LoadingDialogHelper.showLoading(DataLimitActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(DataLimitActivity.this, R.string.watch_status_config_load_failed, request.resultCode);
                    }
                }
            }
        });
        // Fetches every config item, not only the data limit; the screen redraws only if the model
        // then reports a change.
        AppManager.getInstance().getWatchConfigModel().fetchAllConfig(request);
    }

    /**
     * Turning the limit on sends the number typed, which must be a whole number of MB from 1 to
     * 99999; turning it off sends no number and keeps the stored one.
     */
    private void saveLimit(int mode) {
        String number = null;
        if (mode == 1) {
            number = limitEdit.getText().toString().trim();
            int limit;
            try {
                // An empty box becomes 0 and fails the range check below.
                limit = TextUtils.isEmpty(number) ? 0 : Integer.parseInt(number);
            } catch (NumberFormatException e) {
                // Non-digits such as "12a", or a number too big for an int, also become 0 and are
                // refused.
                limit = 0;
            }
            if (limit < 1 || limit > MAX_LIMIT_MB) {
                ErrorDialogHelper.showErrorResId(this, R.string.error_data_limit_number);
                return;
            }
            // The parsed value is sent rather than the raw text, so "007" goes out as "7".
            number = String.valueOf(limit);
        }

        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(DataLimitActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(DataLimitActivity.this, R.string.quick_switch_set_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setSwitchWithData(request, mode, 10, number);
    }
}
