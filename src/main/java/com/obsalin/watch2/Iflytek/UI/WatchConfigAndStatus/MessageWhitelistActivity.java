package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The current watch's message whitelist ("sms_config"): 1, the watch takes text messages from its
 * contacts only; 0, from anyone. The switch is sent at once and shows the stored value.
 */
public class MessageWhitelistActivity extends BaseActivity {
    private TextView whitelistSwitch;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_whitelist);
        setTitleRes(R.string.msg_whitelist_title);
        whitelistSwitch = findViewById(R.id.tv_msg_whitelist_switch);
        whitelistSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSmsConfig(whitelistSwitch.isSelected() ? 0 : 1);
            }
        });

        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        syncWatchState();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), configChanged);

        syncWatchState();
        loadSmsConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void syncWatchState() {
        whitelistSwitch.setSelected(AppManager.getInstance().getWatchConfigModel().getWatchConfig().getMsgWhitelistMode() == 1);
    }

    private void loadSmsConfig() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(MessageWhitelistActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(MessageWhitelistActivity.this, R.string.msg_whitelist_load_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, Arrays.asList("sms_config"));
    }

    private void saveSmsConfig(int smsConfig) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(MessageWhitelistActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(MessageWhitelistActivity.this, R.string.msg_whitelist_save_failed, request.resultCode);
                    }
                }
            }
        });
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setSmsConfig(request, watchId, smsConfig);
    }
}
