/*
 * Lets the user pick a begin and an end time of day with 24-hour pickers, shows both, and on save
 * hands them back as the activity result. Both times live in two fields that the picker callbacks
 * overwrite and the save handler reads. A time picked here is stored as that hour and minute on 2
 * Jan 1970 in the device's zone, while a time left untouched goes back exactly as it came in. Save
 * first reduces both values to that same day, so a range is judged by clock time only.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits the time range of a class time period. Begin and end come and go back in seconds, as
 * ClassTimeInfo keeps them, under the extra keys spelled as ClassTimeSetActivity spells them. The
 * range is given back only when it begins before it ends.
 */
public class ClassTimeSetTimeActivity extends BaseActivity {

    /**
     * Seconds since the epoch; 0 when the caller passes no extra.
     */
    private long beginTime;
    private long endTime;
    private TextView beginText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_set_time);
        setTitleRes(R.string.class_time_set_time_label);

        beginTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 0);
        endTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME", 0);
        beginText = findViewById(R.id.tv_classtime_begin);
        endText = findViewById(R.id.tv_classtime_end);
        beginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(beginTime, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Seconds and milliseconds of the old value are dropped: only the picked
                        // hour and minute survive.
                        beginTime = toSeconds(hourOfDay, minute);
                        showTimes();
                    }
                });
            }
        });
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(endTime, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        endTime = toSeconds(hourOfDay, minute);
                        showTimes();
                    }
                });
            }
        });
        findViewById(R.id.tv_classtime_time_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // compared as times of day, whatever day the given seconds fall on
                if (toSeconds(beginTime) >= toSeconds(endTime)) {
                    ErrorDialogHelper.showErrorResId(ClassTimeSetTimeActivity.this, R.string.error_class_time_range);
                    return;
                }
                Intent data = new Intent();
                data.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", beginTime);
                data.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", endTime);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        showTimes();
    }

    private void showTimes() {
        beginText.setText(getString(R.string.class_time_begin, ClassTimeInfo.CLASSTIME_SDF.format(new Date(beginTime * 1000))));
        endText.setText(getString(R.string.class_time_end, ClassTimeInfo.CLASSTIME_SDF.format(new Date(endTime * 1000))));
    }

    private void pickTime(long seconds, TimePickerDialog.OnTimeSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        // Read in the device's zone, the same zone toSeconds uses, so a stored 08:30 opens the
        // dialog at 08:30.
        calendar.setTimeInMillis(seconds * 1000L);
        new TimePickerDialog(this, listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * The time of day on 2 Jan 1970, local time, in seconds: the form the new-period default has.
     */
    private static long toSeconds(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // clear() above has zeroed seconds and milliseconds; using 2 Jan keeps the result positive
        // for zones within a day of UTC, e.g. 00:00 at UTC+8 gives 57600 where 1 Jan would give
        // -28800.
        calendar.set(1970, Calendar.JANUARY, 2, hourOfDay, minute);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Reduces any epoch-seconds value to its local hour and minute on 2 Jan 1970, so values from
     * different days compare by clock time; e.g. a begin of 22:00 on one day and an end of 07:00
     * on the next both reduce, 22:00 is after 07:00, and save refuses them.
     */
    private static long toSeconds(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        return toSeconds(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
