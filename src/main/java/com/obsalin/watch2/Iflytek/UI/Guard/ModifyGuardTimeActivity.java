/*
 * Lets the user pick an hour and minute for a guard time and returns it to the caller as
 * milliseconds. The incoming INTENT_KEY_GUARD_TIME value seeds a Calendar, whose hour and minute
 * preselect two cyclic wheels. Pressing save writes the wheel positions back into that same
 * Calendar and returns it under the same extra key with RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;

import java.util.Calendar;

/** 修改安全监护时间 */
public class ModifyGuardTimeActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_guard_time);
        // A missing extra gives 0, which the Calendar reads as the epoch in the device's default
        // time zone, so the wheels start at that zone's hour and minute for that instant.
        long startOrEndTime = getIntent().getLongExtra("INTENT_KEY_GUARD_TIME", 0);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOrEndTime);
        final WheelView hourWheel = findViewById(R.id.activity_modify_guard_time_hour_wheel_view);
        // Both wheels count from 0, so an item index equals the number it shows. setCurrentItem
        // here and getCurrentItem on save rely on this.
        hourWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 23, getResources().getColor(
            R.color.text_theme_black),
            getResources().getDimensionPixelSize(R.dimen.theme_picker_wheel_delay)));
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        hourWheel.setCyclic(true);
        hourWheel.setWheelStyle(getResources().getColor(
            R.color.picker_background_color), getResources().getColor(
            R.color.picker_divider_color), getResources().getDimensionPixelSize(
            R.dimen.theme_picker_wheel_delay));

        final WheelView minuteWheel = findViewById(R.id.activity_modify_guard_time_minute_wheel_view);
        minuteWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 59, getResources().getColor(
            R.color.text_theme_black),
            getResources().getDimensionPixelSize(R.dimen.theme_picker_wheel_delay)));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);
        minuteWheel.setWheelStyle(getResources().getColor(
            R.color.picker_background_color), getResources().getColor(
            R.color.picker_divider_color), getResources().getDimensionPixelSize(
            R.dimen.theme_picker_wheel_delay));

        setTitleRes(R.string.modify_guard_time_title);
        //右侧的保存文字
        TextView rightTextView = findViewById(R.id.activity_base_right_text);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.root_page_save);
        rightTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only hour and minute are replaced, while date, seconds and milliseconds are kept
                // from the incoming time. For 08:30:15 on a given day, choosing 9 and 5 returns
                // 09:05:15 on that same day.
                calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
                calendar.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_GUARD_TIME", calendar.getTimeInMillis());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
