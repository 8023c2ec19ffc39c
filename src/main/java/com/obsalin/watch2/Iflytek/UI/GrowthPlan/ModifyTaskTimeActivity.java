/*
 * Lets the user pick a task start time and an optional end time on four cyclic hour and minute
 * wheels, and returns both as "HH:mm" strings. onCreate reads the two times from the intent,
 * defaults the start to 12:00, then initViews wires the done button, sets up the wheels, moves
 * them to the incoming times and sets the end-time switch. The switch's selected flag is the only
 * on/off state for the end time: setEndTimeEnabled keeps the end wheels and their labels in step
 * with it, and the done handler reads it to decide whether an end time is returned.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ModifyTaskTimeActivity extends BaseActivity {
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView endHourWheel;
    private WheelView endMinuteWheel;
    private ImageView endTimeSwitch;
    /**
     * Both hold "HH:mm" text; an empty or null endTime means the task has no end time.
     */
    private String startTime;
    private String endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modify_task_time);
        startTime = getIntent().getStringExtra("INTENT_KEY_TASK_START_TIME");
        endTime = getIntent().getStringExtra("INTENT_KEY_TASK_END_TIME");
        // Only the start time gets a default, because initViews always parses it; endTime may stay
        // null, which TextUtils.isEmpty treats as empty.
        if (TextUtils.isEmpty(startTime)) {
            startTime = "12:00";
        }
        initViews();
    }

    private void initViews(){
        setTitleRes(R.string.modify_task_time);
        TextView btnDone = findViewById(R.id.tv_done);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(R.string.done);
        // The handler reads the wheels only when clicked, which is after initViews has assigned
        // them further down.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Wheel positions equal the values because the adapters start at 0. Both calendars
                // use the same fixed day, so the comparison depends only on hour and minute: start
                // 08:30 and end 08:15 makes after true and keeps the screen open with an error.
                GregorianCalendar startCalendar = new GregorianCalendar(1970, 0, 2,
                        hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
                startTime = sdf.format(startCalendar.getTime());
                if (endTimeSwitch.isSelected()) {
                    GregorianCalendar endCalendar = new GregorianCalendar(1970, 0, 2,
                            endHourWheel.getCurrentItem(), endMinuteWheel.getCurrentItem());
                    // after is strict, so an end time equal to the start time is accepted.
                    if (startCalendar.after(endCalendar)) {
                        ErrorDialogHelper.showErrorResId(ModifyTaskTimeActivity.this, R.string.time_interval_error);
                        return;
                    } else {
                        endTime = sdf.format(endCalendar.getTime());
                    }
                } else {
                    // With the switch off, an empty end time is returned whatever the end wheels
                    // show.
                    endTime = "";
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TASK_START_TIME", startTime);
                intent.putExtra("INTENT_KEY_TASK_END_TIME", endTime);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        hourWheel = findViewById(R.id.wv_hour);
        minuteWheel = findViewById(R.id.wv_minute);
        endHourWheel = findViewById(R.id.wv_end_hour);
        endMinuteWheel = findViewById(R.id.wv_end_minute);
        // Ranges 0-23 and 0-59 keep each wheel position equal to the number shown; cyclic wheels
        // wrap from 23 back to 0.
        hourWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 23,
                getResources().getColor(R.color.date_text_white),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size)));
        hourWheel.setVisibleItems(3);
        hourWheel.setCyclic(true);
        hourWheel.setHighlightTextStyle(getResources().getColor(R.color.date_text_orange), getResources().getColor(R.color.date_text_black),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size));
        minuteWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 59,
                getResources().getColor(R.color.date_text_white),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size)));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);
        minuteWheel.setHighlightTextStyle(getResources().getColor(R.color.date_text_orange), getResources().getColor(R.color.date_text_black),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size));
        endHourWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 23,
                getResources().getColor(R.color.date_text_white),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size)));
        endHourWheel.setVisibleItems(3);
        endHourWheel.setCyclic(true);
        endHourWheel.setHighlightTextStyle(getResources().getColor(R.color.date_text_orange), getResources().getColor(R.color.date_text_black),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size));
        endMinuteWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 59,
                getResources().getColor(R.color.date_text_white),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size)));
        endMinuteWheel.setVisibleItems(3);
        endMinuteWheel.setCyclic(true);
        endMinuteWheel.setHighlightTextStyle(getResources().getColor(R.color.date_text_orange), getResources().getColor(R.color.date_text_black),
                getResources().getDimensionPixelSize(R.dimen.default_xl_text_size));
        Calendar cal = Calendar.getInstance();
        // Only hour and minute are read back from the parsed start time to position the wheels.
        cal.setTime(DateUtil.parseDate(startTime));
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        if (!TextUtils.isEmpty(endTime)) {
            cal.setTime(DateUtil.parseDate(endTime));
            endHourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
            endMinuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        } else {
            // No end time yet: preset it one minute after the start time, but not past 23:59
            if (cal.get(Calendar.HOUR_OF_DAY) != 23 || cal.get(Calendar.MINUTE) != 59) {
                // For example, a start of 10:15 presets the end wheels to 10:16. At 23:59 nothing
                // is added, so the end stays 23:59 rather than rolling over to 00:00.
                cal.add(Calendar.MINUTE, 1);
            }
            endHourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
            endMinuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        }
        // Found after the wheels are set up because setEndTimeEnabled, called next, uses it along
        // with the end wheels.
        endTimeSwitch = findViewById(R.id.iv_end_time_switch);
        if (TextUtils.isEmpty(endTime)) {
            setEndTimeEnabled(false);
        } else {
            setEndTimeEnabled(true);
        }
    }

    /**
     * The selected flag set here is what the done handler checks; disabled end wheels and white
     * labels show that no end time will be saved.
     */
    private void setEndTimeEnabled(boolean enabled) {
        if (enabled) {
            endTimeSwitch.setSelected(true);
            endHourWheel.setEnabled(true);
            endMinuteWheel.setEnabled(true);
            ((TextView)findViewById(R.id.tv_end_hour)).setTextColor(getResources().getColor(R.color.date_text_black));
            ((TextView)findViewById(R.id.tv_end_min)).setTextColor(getResources().getColor(R.color.date_text_black));
        } else {
            endTimeSwitch.setSelected(false);
            endHourWheel.setEnabled(false);
            endMinuteWheel.setEnabled(false);
            ((TextView)findViewById(R.id.tv_end_hour)).setTextColor(getResources().getColor(R.color.date_text_white));
            ((TextView)findViewById(R.id.tv_end_min)).setTextColor(getResources().getColor(R.color.date_text_white));
        }
    }

    public void onClickIvEndTimeSwitch(View v) {
        // Flips the current state, so each tap toggles between enabled and disabled.
        setEndTimeEnabled(!endTimeSwitch.isSelected());
    }
}
