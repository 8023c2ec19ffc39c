package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchWifiInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The current watch's Wi-Fi: whether it joins a network and which one. The network is picked from
 * the ones the watch sees (SelectWifiActivity) and sent with its password when join is tapped;
 * turning the switch off is sent at once.
 */
public class SetWifiActivity extends BaseActivity {
    private static final int REQUEST_CODE_SELECT_WIFI = 1;
    /**
     * The type sent with a network picked from the watch's own list, the only kind this screen
     * sends.
     */
    private static final int WIFI_TYPE = 0;

    private TextView wifiSwitch;
    private LinearLayout networkLayout;
    private TextView ssidText;
    private EditText pwdEditText;
    private LoadingDialog loadingDialog;

    /**
     * The network picked here and not sent yet; while null the saved network is shown.
     */
    private WifiInfo selectedWifi;
    /**
     * The switch was turned on here while the saved setting is off: the network rows show until
     * a network is joined or the switch is tapped again.
     */
    private boolean enabling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wifi);
        initViews();

        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), configChanged);

        // The cached setting shows at once; the server's answer replaces it.
        refreshViews();
        loadWifiConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews() {
        setTitleRes(R.string.wifi_setting_title);
        wifiSwitch = findViewById(R.id.tv_wifi_switch);
        networkLayout = findViewById(R.id.ll_wifi_network);
        ssidText = findViewById(R.id.tv_wifi_ssid);
        pwdEditText = findViewById(R.id.et_wifi_pwd);

        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WatchWifiInfo watchWifiInfo = getWatchWifiInfo();
                if (watchWifiInfo != null && watchWifiInfo.getWifiEnable() == 1) {
                    // The saved network goes along so that the cache keeps it, as the server does.
                    saveWifi(0, watchWifiInfo.getWifiInfo(), watchWifiInfo.getWifiType());
                } else {
                    enabling = !enabling;
                    refreshViews();
                }
            }
        });
        ssidText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SetWifiActivity.this, SelectWifiActivity.class), REQUEST_CODE_SELECT_WIFI);
            }
        });
        findViewById(R.id.btn_wifi_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiInfo wifiInfo = getShownWifi();
                if (wifiInfo == null) {
                    ErrorDialogHelper.showErrorResId(SetWifiActivity.this, R.string.wifi_select_first);
                    return;
                }
                WifiInfo sentWifi = new WifiInfo(wifiInfo);
                sentWifi.setPwd(pwdEditText.getText().toString());
                saveWifi(1, sentWifi, WIFI_TYPE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_WIFI && resultCode == RESULT_OK && data != null) {
            selectedWifi = (WifiInfo) data.getSerializableExtra("INTENT_KEY_WIFI_INFO");
            pwdEditText.setText("");
            refreshViews();
        }
    }

    private WatchWifiInfo getWatchWifiInfo() {
        return AppManager.getInstance().getWatchConfigModel().getWatchConfig().getWatchWifiInfo();
    }

    /**
     * The network picked here, else the saved one; null when neither has a name.
     */
    private WifiInfo getShownWifi() {
        WifiInfo wifiInfo = selectedWifi;
        if (wifiInfo == null && getWatchWifiInfo() != null) {
            wifiInfo = getWatchWifiInfo().getWifiInfo();
        }
        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSsid())) {
            return null;
        }
        return wifiInfo;
    }

    private void refreshViews() {
        WatchWifiInfo watchWifiInfo = getWatchWifiInfo();
        boolean enabled = watchWifiInfo != null && watchWifiInfo.getWifiEnable() == 1;
        wifiSwitch.setSelected(enabled || enabling);
        networkLayout.setVisibility(enabled || enabling ? View.VISIBLE : View.GONE);

        WifiInfo wifiInfo = getShownWifi();
        ssidText.setText(wifiInfo != null ? wifiInfo.getSsid() : getString(R.string.wifi_select_hint));
    }

    private void loadWifiConfig() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(SetWifiActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(SetWifiActivity.this, R.string.wifi_load_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, Arrays.asList("setwifi"));
    }

    /**
     * The model caches the setting on success and reports the change, so the views follow it; a
     * failure leaves the screen as it was.
     */
    private void saveWifi(final int enable, WifiInfo wifiInfo, int wifiType) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(SetWifiActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        selectedWifi = null;
                        enabling = false;
                        refreshViews();
                    } else {
                        ErrorDialogHelper.showErrorCode(SetWifiActivity.this, R.string.wifi_save_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setWifi(request, enable, wifiInfo, wifiType);
    }
}
