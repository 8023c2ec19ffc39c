package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;

import rx.Subscription;
import rx.functions.Action1;

/**
 * A switch row bound to one config key of the current watch: selected while the stored value is 1.
 * The key is loaded from the watch at once and each tap is sent at once, with the loading dialog
 * and the error helpers; the row follows the stored config. The activity removes its subscriptions
 * (keyed by its toString()) when it is destroyed.
 */
abstract class WatchConfigSwitch {
    private final Activity activity;
    private final TextView switchView;
    private LoadingDialog loadingDialog;

    WatchConfigSwitch(Activity activity, TextView switchView, String configKey, int loadFailedRes, final int saveFailedRes) {
        this.activity = activity;
        this.switchView = switchView;
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
                save(createRequest(saveFailedRes), watchId, switchView.isSelected() ? 0 : 1);
            }
        });

        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        SubscriptionManager.addSubscription(activity.toString(), configChanged);

        refreshViews();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(createRequest(loadFailedRes), Arrays.asList(configKey));
    }

    /** The stored value of the key. */
    abstract int read(WatchConfigInfo watchConfigInfo);

    /** Sends the new value through the key's setter of WatchConfigModel. */
    abstract void save(TokenRequest request, String watchId, int value);

    private void refreshViews() {
        switchView.setSelected(read(AppManager.getInstance().getWatchConfigModel().getWatchConfig()) == 1);
    }

    private TokenRequest createRequest(final int errorRes) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(activity, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(activity, errorRes, request.resultCode);
                    }
                }
            }
        });
        return request;
    }
}
