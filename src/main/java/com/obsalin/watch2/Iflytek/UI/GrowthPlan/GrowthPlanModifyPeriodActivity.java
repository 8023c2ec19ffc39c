/*
 * Lets the user pick a start date and an end date on two sets of year, month and day wheels, and
 * returns both to the caller as formatted strings. onCreate reads the period from the intent,
 * initDates turns it into Date values and decides whether the start wheels get a lower bound, and
 * initViews fills the wheels from those dates. When a year or month wheel turns, onChanged
 * rebuilds the month and day wheels that depend on it, so they keep within their bounds. The
 * confirm button checks the chosen range before finishing with RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.Calendar;
import java.util.Date;

public class GrowthPlanModifyPeriodActivity extends BaseActivity
        implements OnWheelChangedListener {

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView endYearWheel;
    private WheelView endMonthWheel;
    private WheelView endDayWheel;
    /**
     * Bounds of the enclosing plan, read in both modes; in task mode the confirm handler uses them
     * to limit the chosen task dates.
     */
    private String planStartDate;
    private String planEndDate;
    /**
     * True only when the plan-set extra is 0. It must be set before initDates runs, because
     * initDates uses it to decide whether minCalendar is created.
     */
    private boolean planSetFlagOff;
    private String taskStartDate;
    private String taskEndDate;
    /**
     * Dates shown when the screen opens; the confirm handler overwrites them with the wheel
     * selections.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Chooses which intent extras seed the wheels and whether the plan-bound checks run on
     * confirm.
     */
    private boolean isTaskPeriod;
    /**
     * Lower bound for the start wheels, taken as the moment initDates runs; null means the start
     * wheels offer every month and day in the year range.
     */
    private Calendar minCalendar;
    /**
     * Lower bound for the end wheels, always set, so the end adapters never offer a day before the
     * one on which initDates ran.
     */
    private Calendar currentCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_growth_plan_modify_period);

        isTaskPeriod = getIntent().getBooleanExtra("INTENT_KEY_IS_TASK_PERIOD", false);
        planStartDate = getIntent().getStringExtra("INTENT_KEY_PLAN_START_DATE");
        planEndDate = getIntent().getStringExtra("INTENT_KEY_PLAN_END_DATE");
        if(isTaskPeriod){
            taskStartDate = getIntent().getStringExtra("INTENT_KEY_TASK_START_DATE");
            taskEndDate = getIntent().getStringExtra("INTENT_KEY_TASK_END_DATE");
            initDates(taskStartDate, taskEndDate);
        } else {
            // Defaults to 1, so a missing extra leaves planSetFlagOff false.
            int planSetFlag = getIntent().getIntExtra("INTENT_KEY_PLAN_SET_FLAG", 1);
            if(planSetFlag == 0){
                planSetFlagOff = true;
            }
            initDates(planStartDate, planEndDate);
        }
        initViews();
    }

    /**
     * Converts the two strings into startDate and endDate, with a fallback for each empty one: no
     * start means now, and no end means one day after the resolved start. It also fixes both lower
     * bounds as of this call; a start bound exists only when planSetFlagOff is set or no start
     * string was given.
     */
    private void initDates(String startDateStr, String endDateStr){
        if (!TextUtils.isEmpty(startDateStr)) {
            startDate = DateUtil.parseDate(startDateStr);
        } else {
            startDate = new Date();
        }
        if (!TextUtils.isEmpty(endDateStr)) {
            endDate = DateUtil.parseDate(endDateStr);
        } else {
            Calendar calendar = Calendar.getInstance();
            // Built from the already resolved startDate, so if both strings are empty the end is
            // one day after now.
            calendar.setTime(startDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            endDate = calendar.getTime();
        }
        //计划设置标志为0或未指定开始日期时，有最小时间限制
        if(planSetFlagOff || TextUtils.isEmpty(startDateStr)) {
            minCalendar = Calendar.getInstance();
        }
        // Captured once and reused by every end-wheel rebuild, so the end bound does not move
        // while the screen stays open.
        currentCalendar = Calendar.getInstance();
    }

    /**
     * Wires the confirm button and seeds all six wheels. The start wheels must be filled year,
     * then month, then day, because each update method reads the labels of the wheels before it;
     * the end wheels follow the same order.
     */
    private void initViews() {
        setTitleRes(R.string.edit_plan_period);
        TextView rightButton = findViewById(R.id.bt_right);
        rightButton.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.bt_right)).setText(R.string.confirm);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rebuilds the start date from the labels shown rather than the item indices,
                // because the month and day adapters may start above 1 when a lower bound applies.
                // All other Calendar fields keep the values of now.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(yearWheel.getViewAdapter().getItemText(yearWheel.getCurrentItem()).toString()));
                // Calendar months are zero-based, so the label 1 becomes 0.
                calendar.set(Calendar.MONTH, Integer.parseInt(monthWheel.getViewAdapter().getItemText(monthWheel.getCurrentItem()).toString()) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayWheel.getViewAdapter().getItemText(dayWheel.getCurrentItem()).toString()));
                startDate = calendar.getTime();

                calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(endYearWheel.getViewAdapter().getItemText(endYearWheel.getCurrentItem()).toString()));
                calendar.set(Calendar.MONTH, Integer.parseInt(endMonthWheel.getViewAdapter().getItemText(endMonthWheel.getCurrentItem()).toString()) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDayWheel.getViewAdapter().getItemText(endDayWheel.getCurrentItem()).toString()));
                endDate = calendar.getTime();

                // The checks below compare formatted strings. They order dates correctly only as
                // far as DateUtil.dateFormat puts larger fields first with fixed widths.
                // planStartDate and planEndDate from the intent are compared the same way, so they
                // need the same format.
                String newStartDate = DateUtil.dateFormat.format(startDate);
                String newEndDate = DateUtil.dateFormat.format(endDate);
                // A start equal to the end passes; only a start strictly after the end is
                // rejected.
                if(newStartDate.compareTo(newEndDate) > 0) {
                    new CommonDialog.AlertDialogBuilder(GrowthPlanModifyPeriodActivity.this)
                            .setTitle(R.string.prompt).setMessage(getString(R.string.start_later_than_end))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setCancelable(true).setCanceledOnTouchOutside(true).show();
                    // Returning keeps the activity open so the user can correct the wheels.
                    return;
                }
                if(isTaskPeriod) {
                    // Plan bounds are checked only for a task period, and each check is skipped
                    // when its plan string is empty.
                    if (!TextUtils.isEmpty(planStartDate) && newStartDate.compareTo(planStartDate) < 0) {
                        new CommonDialog.AlertDialogBuilder(GrowthPlanModifyPeriodActivity.this)
                                .setTitle(R.string.prompt).setMessage(String.format(getString(R.string.task_start_date_before_plan_start), planStartDate))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setCancelable(true).setCanceledOnTouchOutside(true).show();
                        return;
                    }

                    if (!TextUtils.isEmpty(planEndDate) && newEndDate.compareTo(planEndDate) > 0) {
                        new CommonDialog.AlertDialogBuilder(GrowthPlanModifyPeriodActivity.this)
                                .setTitle(R.string.prompt).setMessage(String.format(getString(R.string.task_end_date_after_plan_end), planEndDate))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setCancelable(true).setCanceledOnTouchOutside(true).show();
                        return;
                    }
                }
                // Both modes return the dates under the plan keys, so the caller reads the same
                // extras whether it edited a plan or a task.
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_PLAN_START_DATE", newStartDate);
                intent.putExtra("INTENT_KEY_PLAN_END_DATE", newEndDate);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        yearWheel = findViewById(R.id.wv_year);
        monthWheel = findViewById(R.id.wv_month);
        dayWheel = findViewById(R.id.wv_day);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Both year wheels offer only the current year and the next one. The item index is the
        // year minus minYear, so next year maps to index 1.
        int minYear = Calendar.getInstance().get(Calendar.YEAR);
        int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        yearWheel.setViewAdapter(new NumberWheelAdapter(this, minYear, maxYear,
                getResources().getColor(R.color.description_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size)));
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - minYear);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        // Only the year and month wheels get the listener; the day wheels depend on them, but
        // nothing depends on a day.
        yearWheel.addChangingListener(this);
        yearWheel.setCyclic(false);

        // Passes the month as 1–12 to match the adapter labels. It must run after the year wheel's
        // item is set, because it reads that label.
        updateMonthWheel(calendar.get(Calendar.MONTH) + 1);
        monthWheel.setVisibleItems(3);
        monthWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        monthWheel.addChangingListener(this);

        updateDayWheel(calendar.get(Calendar.DATE));
        dayWheel.setVisibleItems(3);
        dayWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));

        // The same calendar is reused for the end date once the start wheels have read what they
        // need.
        calendar.setTime(endDate);
        endYearWheel = findViewById(R.id.wv_end_year);
        endMonthWheel = findViewById(R.id.wv_end_month);
        endDayWheel = findViewById(R.id.wv_end_day);

        endYearWheel.setViewAdapter(new NumberWheelAdapter(this, minYear, maxYear,
                getResources().getColor(R.color.description_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size)));
        endYearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - minYear);
        endYearWheel.setVisibleItems(3);
        endYearWheel.setCyclic(true);
        endYearWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        endYearWheel.addChangingListener(this);
        endYearWheel.setCyclic(false);

        updateEndMonthWheel(calendar.get(Calendar.MONTH) + 1);
        endMonthWheel.setVisibleItems(3);
        endMonthWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        endMonthWheel.addChangingListener(this);

        updateEndDayWheel(calendar.get(Calendar.DATE));
        endDayWheel.setVisibleItems(3);
        endDayWheel.setTextStyle(getResources().getColor(R.color.default_back_color),
                getResources().getColor(R.color.wheel_selected_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
    }

    /**
     * Rebuilds the start-month adapter for the year shown and reselects selectedMonth as closely
     * as allowed. Under a lower bound, when the bound's year is selected, months start at the
     * bound's month, and count is the last valid index because items run from startNum to 12.
     * Example: a bound in month 10 gives items 10, 11 and 12 with count 2, so the wheel is not
     * cyclic, and a requested month 5 clamps to index 0, which shows 10.
     */
    private void updateMonthWheel(int selectedMonth){
        int selectedYear = Integer.parseInt(yearWheel.getViewAdapter().getItemText(yearWheel.getCurrentItem()).toString());
        //判断是否有最小时间限制
        if(minCalendar != null) {
            int startNum = 1;
            if (selectedYear == minCalendar.get(Calendar.YEAR)) {
                startNum = minCalendar.get(Calendar.MONTH) + 1;
            }
            int count = 12 - startNum;
            // The wheel is cyclic only when it has at least four items, that is, when count is 3
            // or more.
            if (count < 3) {
                monthWheel.setCyclic(false);
            } else {
                monthWheel.setCyclic(true);
            }
            monthWheel.setViewAdapter(new NumberWheelAdapter(this, startNum, 12,
                    getResources().getColor(R.color.description_color),
                    getResources().getDimensionPixelSize(R.dimen.normal_text_size)));

            int currentItem = selectedMonth - startNum;
            if (currentItem < 0) {
                currentItem = 0;
            } else if (currentItem > count) {
                currentItem = count;
            }
            monthWheel.setCurrentItem(currentItem);
            monthWheel.invalidate();
        } else {
            // No bound: all twelve months, and the index is the month minus one.
            monthWheel.setCyclic(true);
            monthWheel.setViewAdapter(new NumberWheelAdapter(this, 1, 12,
                    getResources().getColor(R.color.description_color),
                    getResources().getDimensionPixelSize(R.dimen.normal_text_size)));

            monthWheel.setCurrentItem(selectedMonth - 1);
            monthWheel.invalidate();
        }
    }

    /**
     * Rebuilds the start-day adapter for the year and month shown and reselects selectedDay,
     * clamped into range. Callers must rebuild the month wheel first so that its label is current.
     */
    private void updateDayWheel(int selectedDay){
        int selectedYear = Integer.parseInt(yearWheel.getViewAdapter().getItemText(yearWheel.getCurrentItem()).toString());
        int selectedMonth = Integer.parseInt(monthWheel.getViewAdapter().getItemText(monthWheel.getCurrentItem()).toString());
        //判断是否有最小时间限制
        if(minCalendar != null) {
            int minYear = minCalendar.get(Calendar.YEAR);
            int minMonth = minCalendar.get(Calendar.MONTH) + 1;
            Calendar calendar = Calendar.getInstance();
            // The day is set to 1 so that the current day of month cannot spill over when a
            // shorter month is set. For example, a 31st carried into a 30-day month would roll
            // into the next month and give the wrong maximum.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, selectedMonth - 1);
            calendar.set(Calendar.YEAR, selectedYear);
            int maxNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int startNum = 1;
            // Days start at the bound's day only in the bound's own year and month. For example, a
            // bound on the 28th of a 30-day month gives items 28 to 30 with count 2.
            if (selectedYear == minYear && selectedMonth == minMonth) {
                startNum = minCalendar.get(Calendar.DAY_OF_MONTH);
            }
            int count = maxNum - startNum;
            if (count < 3) {
                dayWheel.setCyclic(false);
            } else {
                dayWheel.setCyclic(true);
            }

            dayWheel.setViewAdapter(new NumberWheelAdapter(this, startNum, maxNum,
                    getResources().getColor(R.color.description_color),
                    getResources().getDimensionPixelSize(R.dimen.normal_text_size)));

            int currentItem = selectedDay - startNum;
            if (currentItem < 0) {
                currentItem = 0;
            } else if (currentItem > count) {
                currentItem = count;
            }
            dayWheel.setCurrentItem(currentItem);
            dayWheel.invalidate();
        } else {
            Calendar calendar = Calendar.getInstance();
            // Without a bound, the adapters start at the current year and at month 1, so the
            // indices translate directly: year index plus this year, and month index as the
            // zero-based Calendar month.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + yearWheel.getCurrentItem());
            calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
            calendar.set(Calendar.DATE, 1);
            int maxNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            dayWheel.setViewAdapter(new NumberWheelAdapter(this, 1, maxNum,
                    getResources().getColor(R.color.description_color),
                    getResources().getDimensionPixelSize(R.dimen.normal_text_size)));
            dayWheel.setCyclic(true);
            // Clamps into 1..maxNum; for example, day 31 carried into a 30-day month selects index
            // 29, which is the 30th.
            int currentItem = selectedDay - 1;
            if (currentItem < 0) {
                currentItem = 0;
            } else if (currentItem > maxNum - 1) {
                currentItem = maxNum - 1;
            }
            dayWheel.setCurrentItem(currentItem);
            dayWheel.invalidate();
        }
    }

    /**
     * Performs the same rebuild as updateMonthWheel for the end wheels, but the bound is always
     * currentCalendar, so in the current year no month before the current one is offered.
     */
    private void updateEndMonthWheel(int selectedMonth){
        int selectedYear = Integer.parseInt(endYearWheel.getViewAdapter().getItemText(endYearWheel.getCurrentItem()).toString());
        int startNum = 1;
        if(selectedYear == currentCalendar.get(Calendar.YEAR)){
            startNum = currentCalendar.get(Calendar.MONTH) + 1;
        }
        int count = 12 - startNum;
        if(count < 3){
            endMonthWheel.setCyclic(false);
        } else {
            endMonthWheel.setCyclic(true);
        }
        endMonthWheel.setViewAdapter(new NumberWheelAdapter(this, startNum, 12,
                getResources().getColor(R.color.description_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size)));

        int currentItem = selectedMonth - startNum;
        if(currentItem < 0){
            currentItem = 0;
        } else if(currentItem > count){
            currentItem = count;
        }
        endMonthWheel.setCurrentItem(currentItem);
        endMonthWheel.invalidate();
    }

    /**
     * Performs the same rebuild as updateDayWheel for the end wheels, bounded by currentCalendar:
     * in the current year and month, the days start at the current day of month.
     */
    private void updateEndDayWheel(int selectedDay){
        int selectedYear = Integer.parseInt(endYearWheel.getViewAdapter().getItemText(endYearWheel.getCurrentItem()).toString());
        int selectedMonth = Integer.parseInt(endMonthWheel.getViewAdapter().getItemText(endMonthWheel.getCurrentItem()).toString());
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
        Calendar calendar = Calendar.getInstance();
        // The day is set to 1 first for the same spill-over reason as in updateDayWheel.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, selectedMonth - 1);
        calendar.set(Calendar.YEAR, selectedYear);
        int maxNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int startNum = 1;
        if(selectedYear == currentYear && selectedMonth == currentMonth){
            startNum = currentCalendar.get(Calendar.DAY_OF_MONTH);
        }
        int count = maxNum - startNum;
        if(count < 3){
            endDayWheel.setCyclic(false);
        } else {
            endDayWheel.setCyclic(true);
        }

        endDayWheel.setViewAdapter(new NumberWheelAdapter(this, startNum, maxNum,
                getResources().getColor(R.color.description_color),
                getResources().getDimensionPixelSize(R.dimen.normal_text_size)));

        int currentItem = selectedDay - startNum;
        if(currentItem < 0){
            currentItem = 0;
        } else if(currentItem > count){
            currentItem = count;
        }
        endDayWheel.setCurrentItem(currentItem);
        endDayWheel.invalidate();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == yearWheel) {
            int selectedMonth = Integer.parseInt(monthWheel.getViewAdapter().getItemText(monthWheel.getCurrentItem()).toString());
            updateMonthWheel(selectedMonth);
            int selectedDay = Integer.parseInt(dayWheel.getViewAdapter().getItemText(dayWheel.getCurrentItem()).toString());
            updateDayWheel(selectedDay);
        } else if(wheel == monthWheel) {
            int selectedDay = Integer.parseInt(dayWheel.getViewAdapter().getItemText(dayWheel.getCurrentItem()).toString());
            updateDayWheel(selectedDay);
        } else if(wheel == endYearWheel) {
            int selectedMonth = Integer.parseInt(endMonthWheel.getViewAdapter().getItemText(endMonthWheel.getCurrentItem()).toString());
            updateEndMonthWheel(selectedMonth);
            int selectedDay = Integer.parseInt(endDayWheel.getViewAdapter().getItemText(endDayWheel.getCurrentItem()).toString());
            updateEndDayWheel(selectedDay);
        } else if(wheel == endMonthWheel) {
            int selectedDay = Integer.parseInt(endDayWheel.getViewAdapter().getItemText(endDayWheel.getCurrentItem()).toString());
            updateEndDayWheel(selectedDay);
        }
    }
}
