package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * The current watch's firmware: the version it runs. The watch fetches its updates itself.
 */
public class FirmwareUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        setTitleRes(R.string.firmware_update_title);
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        if (watchInfo != null && watchInfo.getFirmwareVersion() != null) {
            ((TextView) findViewById(R.id.tv_firmware_version)).setText(
                    getString(R.string.firmware_update_current, watchInfo.getFirmwareVersion()));
        }
    }
}
