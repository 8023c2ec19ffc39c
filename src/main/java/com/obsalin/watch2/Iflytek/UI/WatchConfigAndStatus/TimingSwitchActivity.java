/*
 * Shows the timed power-on and power-off settings of the current watch and lets each switch and
 * each time be changed with a tap or a 24-hour picker. Every edit fetches the setting, changes one
 * field, and passes the whole setting to the model in one request. The views are drawn only by
 * refreshViews, at start and on each config-change event, so a tap shows its effect once the model
 * reports it. The load and save requests share one loading dialog field and report any result code
 * other than 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Arrays;
import java.util.Calendar;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Timed power on and off of the current watch: a switch and a time for each. Every change is sent
 * at once; the views show the stored setting, which the model updates when the server takes it.
 */
public class TimingSwitchActivity extends BaseActivity {
    /**
     * The two switch views show their state through setSelected, and the two time views through
     * their text.
     */
    private TextView onSwitch;
    private TextView onTimeText;
    private TextView offSwitch;
    private TextView offTimeText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_switch);
        // Views must be found before the subscription and refreshViews below use them.
        initViews();

        Subscription configChanged = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), configChanged);

        // Draws the cached setting before the load answers.
        refreshViews();
        loadTimingSwitch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews() {
        setTitleRes(R.string.timing_switch_title);
        onSwitch = findViewById(R.id.tv_timing_on_switch);
        onTimeText = findViewById(R.id.tv_timing_on_time);
        offSwitch = findViewById(R.id.tv_timing_off_switch);
        offTimeText = findViewById(R.id.tv_timing_off_time);

        onSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch view is not flipped here; the new value reaches it only after the
                // model reports the change.
                TimingSwitchInfo timingSwitchInfo = getTimingSwitchInfo();
                timingSwitchInfo.setOnEnable(!timingSwitchInfo.isOnEnable());
                saveTimingSwitch(timingSwitchInfo);
            }
        });
        offSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the off flag changes; the on flag and both times are sent as they were.
                TimingSwitchInfo timingSwitchInfo = getTimingSwitchInfo();
                timingSwitchInfo.setOffEnable(!timingSwitchInfo.isOffEnable());
                saveTimingSwitch(timingSwitchInfo);
            }
        });
        onTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the stored time, read in the device's zone.
                pickTime(getTimingSwitchInfo().getOnTime(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        TimingSwitchInfo timingSwitchInfo = getTimingSwitchInfo();
                        // Only the on time changes; both switches and the off time are sent as
                        // they were.
                        timingSwitchInfo.setOnTime(toSeconds(hourOfDay, minute));
                        saveTimingSwitch(timingSwitchInfo);
                    }
                });
            }
        });
        offTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(getTimingSwitchInfo().getOffTime(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        TimingSwitchInfo timingSwitchInfo = getTimingSwitchInfo();
                        timingSwitchInfo.setOffTime(toSeconds(hourOfDay, minute));
                        saveTimingSwitch(timingSwitchInfo);
                    }
                });
            }
        });
    }

    /**
     * A fresh copy of the stored setting (both off at 00:00 when none is stored), so that an edit
     * reaches the cache only through a successful save.
     */
    private TimingSwitchInfo getTimingSwitchInfo() {
        TimingSwitchInfo timingSwitchInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getTimingSwitchInfo();
        // With nothing cached, the defaults of a new TimingSwitchInfo are used, and editing one
        // field then sends these defaults for the others.
        return timingSwitchInfo != null ? timingSwitchInfo : new TimingSwitchInfo();
    }

    private void pickTime(long seconds, TimePickerDialog.OnTimeSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        // The last argument, true, makes the dialog use a 24-hour clock.
        new TimePickerDialog(this, listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * The time of day on 2 Jan 1970, local time, in seconds: the form the stored times have.
     */
    private static long toSeconds(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // clear() has already zeroed seconds and milliseconds; e.g. 07:00 at UTC gives 86400 +
        // 25200 = 111600, and 07:00 at UTC+8 is 23:00 UTC on 1 Jan, giving 82800.
        calendar.set(1970, Calendar.JANUARY, 2, hourOfDay, minute);
        return calendar.getTimeInMillis() / 1000L;
    }

    private void refreshViews() {
        TimingSwitchInfo timingSwitchInfo = getTimingSwitchInfo();
        onSwitch.setSelected(timingSwitchInfo.isOnEnable());
        offSwitch.setSelected(timingSwitchInfo.isOffEnable());
        // Stored seconds are turned into milliseconds before formatting.
        onTimeText.setText(getString(R.string.timing_switch_on_time, DateUtil.formatHourMinute(timingSwitchInfo.getOnTime() * 1000L)));
        offTimeText.setText(getString(R.string.timing_switch_off_time, DateUtil.formatHourMinute(timingSwitchInfo.getOffTime() * 1000L)));
    }

    private void loadTimingSwitch() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimingSwitchActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TimingSwitchActivity.this, R.string.timing_switch_load_failed, request.resultCode);
                    }
                }
            }
        });
        // Only the "timingswitch" item is fetched.
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, Arrays.asList("timingswitch"));
    }

    private void saveTimingSwitch(TimingSwitchInfo timingSwitchInfo) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimingSwitchActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On a failure only the error is shown; the views still draw from the model's
                    // unchanged setting.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TimingSwitchActivity.this, R.string.timing_switch_save_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setTimingSwitch(request, timingSwitchInfo);
    }
}
