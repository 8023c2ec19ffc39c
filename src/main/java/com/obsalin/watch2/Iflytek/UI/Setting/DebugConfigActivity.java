/*
 * Debug screen with one switch that persists whether tracks are shown. The flag is read from
 * preferences in onCreate, flipped and written back on each tap, and mirrored by swapping the
 * switch image between on and off drawables.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class DebugConfigActivity extends BaseActivity {
    boolean isShowTrack;

    private ImageView switchImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_config);
        setTitle("调试设置");
        // Defaults to false when the key has never been written.
        isShowTrack = PreferenceUtil.getBoolean("APP_SP_KEY_IS_SHOW_TRACK", false);
        switchImageView = findViewById(R.id.iv_on_off);
        refreshViews();
    }


    /**
     * Clicks from any other view id are ignored; the preference and the field are set together, so
     * both agree when refreshViews runs.
     */
    public void onClickIvOnSwitch(View view) {
        if(view.getId() == R.id.iv_on_off) {
            if(isShowTrack) {
                PreferenceUtil.putBoolean("APP_SP_KEY_IS_SHOW_TRACK", false);
                isShowTrack = false;
            } else {
                PreferenceUtil.putBoolean("APP_SP_KEY_IS_SHOW_TRACK", true);
                isShowTrack = true;
            }
            refreshViews();
        }
    }

    private void refreshViews() {
        if(isShowTrack) {
            switchImageView.setImageResource(R.drawable.ic_slide_on);
        } else {
            switchImageView.setImageResource(R.drawable.ic_slide_off);
        }
    }
}
