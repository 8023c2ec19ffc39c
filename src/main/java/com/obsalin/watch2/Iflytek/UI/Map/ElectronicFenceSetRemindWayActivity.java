/*
 * Edits one fence's reminder setting in memory and hands it back only when confirmed. onCreate
 * loads the fence from saved state or the starting intent, then wires the two mode rows, seven day
 * buttons, two time fields and the confirm button. Each handler changes fenceInfo and then calls
 * showState, which redraws the screen from fenceInfo alone. onSaveInstanceState keeps that object
 * across recreation, and onClickDone checks it before setting the result.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses when a fence reminds: always, or on chosen week days within a time span. Started for
 * result (request 12) with the fence under "INTENT_KEY_ELECTRONICFENCE_INFO"; returns it under the
 * same key with type, trigger time and week set.
 */
public class ElectronicFenceSetRemindWayActivity extends BaseActivity
{
    private static final String DEFAULT_TRIGGER_TIME = "08:00-18:00";
    private static final String DEFAULT_WEEK = "1,2,3,4,5";
    private static final int[] DAY_VIEW_IDS = {R.id.tv_remind_week_1, R.id.tv_remind_week_2,
            R.id.tv_remind_week_3, R.id.tv_remind_week_4, R.id.tv_remind_week_5,
            R.id.tv_remind_week_6, R.id.tv_remind_week_7};

    private ElectronicFenceInfo fenceInfo;
    private View alwaysCheck;
    private View byTimeCheck;
    private View timeLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView[] dayViews = new TextView[7];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_fence_set_remind_way);
        setTitleRes(R.string.fence_remind_way_title);

        // Saved state is read first, so edits made before the activity was recreated are kept
        // rather than reset to the caller's copy.
        if (savedInstanceState != null) {
            fenceInfo = (ElectronicFenceInfo) savedInstanceState.getSerializable("INTENT_KEY_ELECTRONICFENCE_INFO");
        } else {
            fenceInfo = (ElectronicFenceInfo) getIntent().getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
        }
        if (fenceInfo == null) {
            fenceInfo = new ElectronicFenceInfo();
        }
        // showState and chooseTime split the trigger time at "-" and ":" and parse both halves. A
        // week-repeat span not in the form h:mm-h:mm, such as "8:00", has no second half, so it is
        // replaced by the default span before anything is drawn.
        if (fenceInfo.getType() == ElectronicFenceInfo.TYPE_WEEK_REPEAT
                && !fenceInfo.getTriggerTime().matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
            fenceInfo.setTriggerTime(DEFAULT_TRIGGER_TIME);
        }

        alwaysCheck = findViewById(R.id.iv_remind_always);
        byTimeCheck = findViewById(R.id.iv_remind_by_time);
        timeLayout = findViewById(R.id.ll_remind_time);
        startTimeText = findViewById(R.id.tv_remind_start_time);
        endTimeText = findViewById(R.id.tv_remind_end_time);
        for (int i = 0; i < 7; i++) {
            // Index i belongs to day i + 1, so the first id in DAY_VIEW_IDS is day 1. The final
            // copy is what the listener captures.
            final int day = i + 1;
            dayViews[i] = findViewById(DAY_VIEW_IDS[i]);
            dayViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(day);
                }
            });
        }

        findViewById(R.id.ll_remind_always).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fenceInfo.setType(ElectronicFenceInfo.TYPE_ALWAYS);
                showState();
            }
        });
        findViewById(R.id.ll_remind_by_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fenceInfo.setType(ElectronicFenceInfo.TYPE_WEEK_REPEAT);
                // A span and days to start from, the school day, when none were chosen before.
                if (!fenceInfo.getTriggerTime().matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
                    fenceInfo.setTriggerTime(DEFAULT_TRIGGER_TIME);
                }
                // An existing week is kept, so days chosen earlier come back when the user
                // switches back to this mode.
                if (fenceInfo.getWeekIntList().isEmpty()) {
                    fenceInfo.setWeek(DEFAULT_WEEK);
                }
                showState();
            }
        });
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime(0);
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime(1);
            }
        });

        TextView tvSubmit = findViewById(R.id.text_right);
        tvSubmit.setText(R.string.accomplish);
        tvSubmit.setVisibility(View.VISIBLE);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });
        // Draws the loaded fence once; until then no check, day or time is shown.
        showState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
    }

    private void onClickDone()
    {
        // An unset type, such as a new fence where nothing was tapped, shows an error, and the
        // activity stays open without a result.
        if (fenceInfo.getType() == ElectronicFenceInfo.TYPE_UNSET) {
            ErrorDialogHelper.showErrorResId(this, R.string.title_electronic_remind_way_null);
            return;
        }
        if (fenceInfo.getType() == ElectronicFenceInfo.TYPE_WEEK_REPEAT && fenceInfo.getWeekIntList().isEmpty()) {
            ErrorDialogHelper.showErrorResId(this, R.string.fence_remind_way_no_day);
            return;
        }
        Intent data = new Intent();
        data.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    private void toggleDay(int day)
    {
        // The changed list is written back through setWeek below. The change therefore does not
        // depend on this list being the fence's own.
        List<Integer> days = fenceInfo.getWeekIntList();
        if (days.contains(day)) {
            // Integer.valueOf makes remove match by value; remove(int) would drop the element at
            // position day instead.
            days.remove(Integer.valueOf(day));
        } else {
            days.add(day);
        }
        StringBuilder week = new StringBuilder();
        // Kept in order Monday to Sunday whatever order the days were tapped in.
        for (int i = 1; i <= 7; i++) {
            if (days.contains(i)) {
                if (week.length() > 0) {
                    week.append(",");
                }
                week.append(i);
            }
        }
        fenceInfo.setWeek(week.toString());
        showState();
    }

    /**
     * which 0 is the start of the span, 1 its end.
     */
    private void chooseTime(final int which)
    {
        // which picks the half whose current time seeds the picker. For "08:00-18:00" with which
        // 1, this gives hour 18 and minute 0.
        String[] span = fenceInfo.getTriggerTime().split("-");
        String[] hourMinute = span[which].split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The span is rebuilt from the current trigger time, and only the chosen half is
                // replaced. Picking 7:05 for which 0 changes the start and leaves "18:00" as the
                // end.
                String[] span = fenceInfo.getTriggerTime().split("-");
                span[which] = DateUtil.padTwoDigits(hourOfDay) + ":" + DateUtil.padTwoDigits(minute);
                fenceInfo.setTriggerTime(span[0] + "-" + span[1]);
                showState();
            }
        }, Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]), true).show();
    }

    private void showState()
    {
        // An unset type leaves both mode checks unselected and hides the time layout.
        boolean byTime = fenceInfo.getType() == ElectronicFenceInfo.TYPE_WEEK_REPEAT;
        alwaysCheck.setSelected(fenceInfo.getType() == ElectronicFenceInfo.TYPE_ALWAYS);
        byTimeCheck.setSelected(byTime);
        timeLayout.setVisibility(byTime ? View.VISIBLE : View.GONE);
        // Returning here skips the split for an always or unset fence, whose trigger time need not
        // be a span.
        if (!byTime) {
            return;
        }
        String[] span = fenceInfo.getTriggerTime().split("-");
        startTimeText.setText(span[0]);
        endTimeText.setText(span[1]);
        List<Integer> days = new ArrayList<>(fenceInfo.getWeekIntList());
        for (int i = 0; i < 7; i++) {
            dayViews[i].setSelected(days.contains(i + 1));
        }
    }
}
