/*
 * Lets the user pick a date on year, month and day wheels, starting from a yyyy-MM-dd string taken
 * from saved state or from the launching intent. Changing the year or month rebuilds the day wheel
 * so it fits that month's length. The completion button turns the wheel positions back into a
 * yyyy-MM-dd string, returns it with RESULT_OK and finishes. Wheel index 0 stands for year 1900,
 * month 1 and day 1 throughout.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.DebouncedClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择轨迹日期
 */
public class TrackChooseDateActivity extends BaseActivity implements OnWheelChangedListener{

    /**
     * A yyyy-MM-dd string, stored under the same extra key used for input, saved state and the
     * result.
     */
    private String selectedDate;
    /**
     * A static SimpleDateFormat with the default locale; here it is used only from the click
     * handler.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_choose_date);
        setTitleRes(R.string.filter);
        if(savedInstanceState != null){
            // Saved state takes priority so a recreated activity restores its own value instead of
            // the original extra.
            selectedDate = savedInstanceState.getString("INTENT_KEY_TRACK_CHOOSE_DATE");
        }else{
            selectedDate = getIntent().getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
    }

    private void initViews(){
        TextView tvTitleRight = findViewById(R.id.tv_titlebar_right);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setText(R.string.complete);
        tvTitleRight.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                //记录用户设定进入轨迹
                Calendar calendar = Calendar.getInstance();
                // The offsets undo the wheel indexing: year index n means 1900 + n, month index 0
                // is January as in Calendar.MONTH, and day index 0 is day 1.
                calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
                calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
                calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
                selectedDate = dateFormat.format(calendar.getTime());

                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
                TrackChooseDateActivity.this.setResult(RESULT_OK, intent);
                TrackChooseDateActivity.this.finish();
            }
        });

        yearWheel = findViewById(R.id.year);
        monthWheel = findViewById(R.id.month);
        dayWheel = findViewById(R.id.day);

        // The wheels open on whatever date this parses from selectedDate.
        Date date = DateUtil.parseDate(selectedDate);
        Calendar calendarSelected = Calendar.getInstance();
        calendarSelected.setTime(date);

        // Years run from 1900 up to ten years after the current year.
        int curYear = Calendar.getInstance().get(Calendar.YEAR) + 10;

        // year
        int yearStart = 1900;
        // yearStart must stay equal to the 1900 added in the click handler and in updateDayWheel,
        // or the chosen year shifts.
        NumberWheelAdapter yearAdapter = new NumberWheelAdapter(this, yearStart, curYear,
                getResources().getColor(R.color.attTextFooter),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
        yearWheel.setViewAdapter(yearAdapter);
        // The wheel index is the selected year minus 1900.
        yearWheel.setCurrentItem(calendarSelected.get(Calendar.YEAR) - yearStart);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.setItemStyle(getResources().getColor(R.color.whiteBackground),
                getResources().getColor(R.color.color_main),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
        // Only the year and month wheels notify this activity, because only they can change how
        // many days the month has.
        yearWheel.addChangingListener(this);
        // month
        NumberWheelAdapter monthAdapter = new NumberWheelAdapter(this, 1, 12,
                getResources().getColor(R.color.attTextFooter),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
        monthWheel.setViewAdapter(monthAdapter);
        // Calendar.MONTH is zero-based, which matches a wheel whose index 0 shows 1.
        monthWheel.setCurrentItem(calendarSelected.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.setItemStyle(getResources().getColor(R.color.whiteBackground),
                getResources().getColor(R.color.color_main),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
        monthWheel.addChangingListener(this);

        // day
        updateDayWheel();

        // Day of month minus one gives the index, so day 15 becomes index 14.
        dayWheel.setCurrentItem(calendarSelected.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        dayWheel.setCyclic(true);
        dayWheel.setItemStyle(getResources().getColor(R.color.whiteBackground),
                getResources().getColor(R.color.color_main),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Any year or month change rebuilds the day wheel; oldValue and newValue are not needed.
        updateDayWheel();
    }

    // 判断当前月的天数并根据wheelview进行动态修改
    private void updateDayWheel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Setting day 1 first keeps a large current day from rolling the month over: with day 31
        // and February chosen, the lenient calendar would move into March and report 31 days.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        NumberWheelAdapter dayAdapter = new NumberWheelAdapter(this, 1, maxDay,
                getResources().getColor(R.color.attTextFooter),
                getResources().getDimensionPixelSize(R.dimen.textsize_rec1));
        dayWheel.setViewAdapter(dayAdapter);
        // Clamps the selected day to the new month: day 31 with April chosen gives min(30, 31) =
        // 30, which is index 29.
        int curDay = Math.min(maxDay, dayWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(curDay - 1, true);
    }
}
