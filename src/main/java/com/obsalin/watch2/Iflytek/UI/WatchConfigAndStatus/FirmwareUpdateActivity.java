/*
 * Shows the current watch's firmware version and, when the skin model allows, a switch bound to
 * the firmware update mode through a WatchConfigSwitch whose read and save hooks tie it to the
 * config model.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * The current watch's firmware: the version it runs and, where the skin shows it, its update mode
 * ("firmware_update"): 1, the watch updates its firmware by itself; 0, it does not. The switch is
 * sent at once and shows the stored value.
 */
public class FirmwareUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        setTitleRes(R.string.firmware_update_title);
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // Without a current watch or a known version the version view keeps its layout text.
        if (watchInfo != null && watchInfo.getFirmwareVersion() != null) {
            ((TextView) findViewById(R.id.tv_firmware_version)).setText(
                    getString(R.string.firmware_update_current, watchInfo.getFirmwareVersion()));
        }
        // The switch view is made visible only in this branch.
        if (AppManager.getInstance().getWatchSkinModel().isShowFirmwareUpdateMode(this)) {
            TextView updateModeSwitch = findViewById(R.id.tv_firmware_update_mode);
            updateModeSwitch.setVisibility(View.VISIBLE);
            // No reference to the switch object is kept here.
            new WatchConfigSwitch(this, updateModeSwitch, "firmware_update",
                    R.string.firmware_update_mode_load_failed, R.string.firmware_update_mode_save_failed) {
                @Override
                int read(WatchConfigInfo watchConfigInfo) {
                    // read supplies the stored mode from a config; save passes a new value for the
                    // given watch id to the model.
                    return watchConfigInfo.getFirmwareUpdateMode();
                }

                @Override
                void save(TokenRequest request, String watchId, int value) {
                    AppManager.getInstance().getWatchConfigModel().setFirmwareUpdate(request, watchId, value);
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every subscription filed under this activity's toString() key when the screen goes
        // away.
        SubscriptionManager.removeSubscriptions(this.toString());
    }
}
