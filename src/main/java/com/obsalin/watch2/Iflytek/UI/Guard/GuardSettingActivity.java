/*
 * Shows the cached guard settings of the current watch (the two time periods, school and home
 * addresses and home Wi-Fi name) and opens the matching edit screen for each row. Data comes only
 * from the model cache through refreshViews, which runs in onCreate and on every onResume; no
 * server request is made here. Site rows always open the modify screen with the first-set flag
 * false, while GuardActivity picks the setup screen when a site is missing.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import com.obsalin.watch2.Iflytek.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class GuardSettingActivity extends BaseActivity {
    private ImageView periodIcon;

    private TextView gotoSchoolPeriod;
    private TextView afterSchoolPeriod;
    private TextView schoolAddress;
    private TextView homeAddress;
    private TextView wifiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_setting);

        initViews();

        // Rendered from cached info, and again in onResume after returning from the edit
        // screens.
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from any edit screen opened below, so values already stored in the
        // model cache are shown.
        refreshViews();
    }

    private void initViews(){
        setTitleRes(R.string.guard_settings_title);

        gotoSchoolPeriod = findViewById(R.id.tv_goto_school_time);
        afterSchoolPeriod = findViewById(R.id.tv_after_school_time);
        schoolAddress = findViewById(R.id.tv_school_address);
        homeAddress = findViewById(R.id.tv_home_address);
        wifiName = findViewById(R.id.tv_wifi_name);
        periodIcon = findViewById(R.id.iv_guard_period);
    }

    /**
     * With no cached info every view keeps its layout text. Missing school, home or Wi-Fi entries
     * leave whatever text the view already has, since there is no "not set" fallback here; missing
     * time info hides only the after-school period and icon, and the go-to-school text stays as it
     * was.
     */
    private void refreshViews() {
        GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        if (guardInfo == null) {
            return;
        }

        if (guardInfo.getTimeInfo() != null) {
            String gotoSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodBeginTime())
                    + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodEndTime());
            gotoSchoolPeriod.setText(gotoSchoolTimeText);

            String afterSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodBeginTime())
                    + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodEndTime());
            afterSchoolPeriod.setText(afterSchoolTimeText);
            afterSchoolPeriod.setVisibility(View.VISIBLE);
            periodIcon.setVisibility(View.VISIBLE);
        } else {
            afterSchoolPeriod.setVisibility(View.GONE);
            periodIcon.setVisibility(View.GONE);
        }

        if (guardInfo.getSchoolSiteInfo() != null) {
            schoolAddress.setText(guardInfo.getSchoolSiteInfo().getAddress());
        }

        if (guardInfo.getHomeSiteInfo() != null) {
            homeAddress.setText(guardInfo.getHomeSiteInfo().getAddress());
        }

        if (guardInfo.getWifiInfo() != null) {
            wifiName.setText(guardInfo.getWifiInfo().getSsid());
        }
    }

    public void onGuardTimeClick(View view) {
        Intent intent = new Intent(this, GuardTimeSetActivity.class);
        startActivity(intent);
    }

    /**
     * Home is site type 1 and school type 0, matching GuardActivity, each with jump type 0.
     */
    public void onGuardFamilyClick(View view) {
        Intent intent = new Intent(this, ModifyGuardSiteActivity.class);
        intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
        intent.putExtra("INTENT_KEY_SITE_TYPE", 1);
        intent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
        startActivity(intent);
    }

    public void onGuardSchoolClick(View view) {
        Intent intent = new Intent(this, ModifyGuardSiteActivity.class);
        intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
        intent.putExtra("INTENT_KEY_SITE_TYPE", 0);
        intent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
        startActivity(intent);
    }

    public void onFamilyWifiClick(View view) {
        Intent intent = new Intent(this, FamilyWifiSetActivity.class);
        intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
        startActivity(intent);
    }
}
