/*
 * Shows the watch's picture sync setting as three modes kept in syncMode and lets the user switch
 * between them. refreshViews reads the mode from the stored config and maps it to views: 1 hides
 * the detail area, 2 shows it with the box unchecked, and 3 shows it with the box checked. Taps
 * never change syncMode directly; they call saveSyncMode, and the new mode shows only after a
 * config change triggers refreshViews.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;

import rx.Subscription;
import rx.functions.Action1;

public class WatchSyncActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private ImageView offIcon;
    private CheckBox checkBox;
    private LinearLayout detailLayout;
    private ImageView onIcon;

    /**
     * Used when no config is stored yet. A stored value other than 1, 2 or 3 matches no case in
     * refreshViews and leaves the views as they were.
     */
    private int syncMode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_watchsync_activity);
        initViews();
        // Config changes, including ones caused by this screen's load and save, redraw the mode.
        Subscription statusChangedSubscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), statusChangedSubscription);

        loadSyncMode();

        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews() {
        setTitleRes(R.string.wonderful_moment_sync_title);
        TextView syncDescTextView = findViewById(R.id.syncDescTextView);
        syncDescTextView.setText(AppManager.getInstance().getWatchSkinModel().getPicSyncDescription(this));
        offIcon= findViewById(R.id.offIcon);
        checkBox = findViewById(R.id.checkBox);
        onIcon = findViewById(R.id.onIcon);
        detailLayout = findViewById(R.id.detailLayout);

        // The off icon turns sync off from any other mode: mode 1 saves 2, and mode 2 or 3 saves
        // 1.
        offIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (syncMode == 1){
                    saveSyncMode(2);
                }else {
                    saveSyncMode(1);
                }
            }
        });
        // The detail area switches between 2 and 3, and any other mode saves 2; it is hidden in
        // mode 1, so that case is not reachable by tapping.
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (syncMode == 2){
                    saveSyncMode(3);
                }else {
                    saveSyncMode(2);
                }
            }
        });
    }

    private void refreshViews() {
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (info != null) {
            // Kept in the field so the click handlers decide the next mode from the last drawn
            // one.
            syncMode = info.getPicSyncMode();
        }
        switch (syncMode) {
            case 1:
                offIcon.setSelected(false);
                detailLayout.setVisibility(View.GONE);
                onIcon.setVisibility(View.GONE);
                break;
            case 2:
            {
                offIcon.setSelected(true);
                detailLayout.setVisibility(View.VISIBLE);
                onIcon.setVisibility(View.VISIBLE);
                checkBox.setChecked(false);
                break;
            }
                case 3:
            {
                offIcon.setSelected(true);
                detailLayout.setVisibility(View.VISIBLE);
                onIcon.setVisibility(View.VISIBLE);
                checkBox.setChecked(true);
                break;
            }
        }

    }

    private void loadSyncMode() {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchSyncActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (tokenRequest.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchSyncActivity.this, R.string.watch_status_config_load_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // Only the picture sync key is fetched; on success the step does not redraw, and the view
        // updates through the config-change subscription.
        AppManager.getInstance().getWatchConfigModel().fetchConfig(tokenRequest, Arrays.asList("pic_sync_mode"));
    }

    private void saveSyncMode(final int mode) {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchSyncActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On failure only the error is shown; syncMode and the views still hold the
                    // last stored mode.
                    if (tokenRequest.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchSyncActivity.this, R.string.pic_sync_set_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // Read when the save starts, so the mode is sent for whichever watch is current at that
        // moment.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setPicSyncMode(tokenRequest, watchId, mode);
    }
}
