/*
 * Binds one switch to the message whitelist setting through a WatchConfigSwitch: read takes the
 * mode from a config, and save passes the new value to the model's setSmsConfig for the given
 * watch.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * The current watch's message whitelist ("sms_config"): 1, the watch takes text messages from its
 * contacts only; 0, from anyone. The switch is sent at once and shows the stored value.
 */
public class MessageWhitelistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_whitelist);
        setTitleRes(R.string.msg_whitelist_title);
        // The object is not stored; only the view and the two hooks below tie it to this screen.
        new WatchConfigSwitch(this, findViewById(R.id.tv_msg_whitelist_switch), "sms_config",
                R.string.msg_whitelist_load_failed, R.string.msg_whitelist_save_failed) {
            @Override
            int read(WatchConfigInfo watchConfigInfo) {
                return watchConfigInfo.getMsgWhitelistMode();
            }

            @Override
            void save(TokenRequest request, String watchId, int value) {
                AppManager.getInstance().getWatchConfigModel().setSmsConfig(request, watchId, value);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes whatever was filed under this activity's toString() key.
        SubscriptionManager.removeSubscriptions(this.toString());
    }
}
