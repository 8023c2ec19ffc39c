/*
 * Asks the model to refresh the current watch's network list, then follows the model's request for
 * that watch. Each request-state change shows the loading dialog while getting and, when done,
 * either fills the adapter from the request's extras or reports the failure code. The watch id is
 * read once in onCreate and keys both the refresh and every lookup. Tapping a network ends the
 * screen with it as the result.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Lists the networks the current watch sees and hands the tapped one back to SetWifiActivity as
 * INTENT_KEY_WIFI_INFO.
 */
public class SelectWifiActivity extends BaseActivity {
    private WifiAdapter wifiAdapter;
    private TextView emptyText;
    private LoadingDialog loadingDialog;
    /**
     * Read once, so a watch switch made elsewhere does not change which list this screen follows.
     */
    private String watchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        setTitleRes(R.string.select_wifi_title);
        emptyText = findViewById(R.id.tv_wifi_empty);
        RecyclerView wifiListView = findViewById(R.id.rv_wifi_list);
        wifiListView.setLayoutManager(new LinearLayoutManager(this));
        wifiAdapter = new WifiAdapter(this);
        wifiListView.setAdapter(wifiAdapter);

        watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Fires on any request change; syncRequestState looks up only the request for watchId.
        Subscription requestStateChanged = AppManager.getInstance().getWatchConfigModel().getRequestStateChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        syncRequestState();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), requestStateChanged);

        AppManager.getInstance().getWatchConfigModel().refreshWifiList(watchId);
        // A list request still running from an earlier visit is kept instead of a new one.
        syncRequestState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void syncRequestState() {
        TokenRequest request = AppManager.getInstance().getWatchConfigModel().findRequestByWatchId(watchId);
        // When the model holds no request for this watch, the dialog and list are left as they
        // are.
        if (request == null) {
            return;
        }
        if (request.state == OurRequest.ResRequestState.Getting) {
            loadingDialog = LoadingDialogHelper.showLoading(this, loadingDialog);
        } else if (request.isDone()) {
            LoadingDialogHelper.dismissLoading(loadingDialog);
            // Only code 10000 fills the list; an empty list shows the empty text, while a failure
            // keeps the old rows.
            if (request.resultCode == 10000) {
                // Read from the request extras under "wifiInfoList"; the adapter gets whatever is
                // stored there.
                List<WifiInfo> wifiInfoList = request.extras.get("wifiInfoList");
                wifiAdapter.setWifiList(wifiInfoList);
                wifiAdapter.notifyDataSetChanged();
                emptyText.setVisibility(wifiAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                ErrorDialogHelper.showErrorCode(this, R.string.wifi_list_load_failed, request.resultCode);
            }
        }
    }

    /**
     * Returns the network as a Serializable extra, the form SetWifiActivity reads it in.
     */
    public void onWifiSelected(WifiInfo wifiInfo) {
        Intent data = new Intent();
        data.putExtra("INTENT_KEY_WIFI_INFO", wifiInfo);
        setResult(RESULT_OK, data);
        finish();
    }
}
