/*
 * Lets the user pick a watch's birth date on three wheels and saves it through the watch manager,
 * returning the edited WatchInfo on success. onCreate loads the WatchInfo from saved state or the
 * intent, clamps its date between 1900-01-01 and now, and initWheels positions the year, month and
 * day wheels from it. Year and month changes call updateMonthWheel and updateDayWheel, which
 * shrink the ranges so no future date can be chosen. The Save button and onSaveInstanceState both
 * rebuild the date from the wheel indexes and write it into the WatchInfo.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ModifyBirthActivity extends BaseActivity implements OnWheelChangedListener
{
    /**
     * Locale.US keeps the digits of the yyyy-MM-dd string the same whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private WatchInfo watchInfo;
    private Date birthDate;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_birth);

        setTitleRes(R.string.str_modify_birth);
        TextView saveView = findViewById(R.id.action_menu_text);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText(R.string.str_save);

        Intent intent = getIntent();
        // Only type 1, the default, loads data and wires Save; for any other type birthDate stays
        // null and the wheels are never set up.
        int modifyType = intent.getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        if(modifyType == 1)
        {
            // Saved state is read before the intent so a recreated screen keeps the wheel choice
            // written in onSaveInstanceState.
            if(savedInstanceState != null)
                watchInfo = (WatchInfo)savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
            else
                watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");

            // Returning here also skips initWheels, so the wheels stay unset.
            if(watchInfo == null)
                return;

            birthDate = DateUtil.parseDate(watchInfo.getBirth());

            // Clamps the date into the wheel range: later than now becomes now, earlier than
            // 1900-01-01 becomes that day; set keeps the current time of day, and month 0 is
            // January.
            Calendar max = Calendar.getInstance();
            if(birthDate.after(max.getTime()))
                birthDate = max.getTime();
            max.set(1900,0,1);
            if(birthDate.before(max.getTime()))
                birthDate = max.getTime();

            saveView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Calendar calendar = Calendar.getInstance();
                    // Wheel indexes map to fields as year 1900 + index, month index as Calendar's
                    // zero-based month, day index + 1; e.g. indexes 90, 4, 14 give 1990-05-15.
                    calendar.set(1900 + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
                    birthDate = calendar.getTime();
                    // The WatchInfo is changed before the request, so this same object is returned
                    // on success.
                    watchInfo.setBirth(DATE_FORMAT.format(birthDate));

                    saveBirth(watchInfo);
                }
            });
        }

        if(birthDate != null)
            initWheels();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Skipped when no WatchInfo was loaded, which is also the case where the wheels were never
        // set up.
        if(watchInfo!= null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(1900 + yearWheel.getCurrentItem(),monthWheel.getCurrentItem(),dayWheel.getCurrentItem()+1);
            birthDate = calendar.getTime();
            watchInfo.setBirth(DATE_FORMAT.format(birthDate));
            outState.putSerializable("INTENT_KEY_WATCH_INFO",watchInfo);
        }
    }

    private void initWheels()
    {
        // setting the wheel view
        yearWheel =  findViewById(R.id.birth_year);
        monthWheel = findViewById(R.id.birth_month);
        dayWheel =  findViewById(R.id.birth_day);

        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);
        int curYear = Calendar.getInstance().get(Calendar.YEAR);

        // year
        NumberWheelAdapter numericWheelAdapter = new NumberWheelAdapter(this, 1900, curYear,getResources().getColor(R.color.white_3),getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
        yearWheel.setViewAdapter(numericWheelAdapter);
        // The year must be positioned before updateMonthWheel, which reads it to choose the month
        // range.
        yearWheel.setCurrentItem(cal.get(Calendar.YEAR) - 1900);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.setTextStyle(this.getResources().getColor(R.color.blue_4),this.getResources().getColor(R.color.white_9),this.getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
        yearWheel.addChangingListener(this);

        // month
        updateMonthWheel();

        // updateMonthWheel has just installed the month adapter; the stored month is applied after
        // it, and the day wheel is built only then because its range depends on both year and
        // month.
        monthWheel.setCurrentItem(cal.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.setTextStyle(this.getResources().getColor(R.color.blue_4),this.getResources().getColor(R.color.white_9),this.getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
        monthWheel.addChangingListener(this);

        updateDayWheel();

        dayWheel.setCurrentItem(cal.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        dayWheel.setCyclic(true);
        dayWheel.setTextStyle(this.getResources().getColor(R.color.blue_4),this.getResources().getColor(R.color.white_9),this.getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
    }

    @Override
    public void onWheelChanged(WheelView wheel, int oldValue, int newValue)
    {
        // Only the year and month wheels register this listener, so the else branch is the month
        // wheel; a year change can shrink both the month and day ranges, a month change only the
        // days.
        if (wheel.equals(yearWheel))
        {
            updateMonthWheel();
            updateDayWheel();
        }
        else
        {
            updateDayWheel();
        }
    }

    private void updateMonthWheel()
    {
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        // In the current year months stop at the current month; e.g. in March maxMonth is 3 and a
        // wheel at August (index 7) moves to index 2.
        int maxMonth = yearWheel.getCurrentItem() + 1900 >= curYear ? Calendar.getInstance().get(Calendar.MONTH) + 1 : 12;
        int curMonth = Math.min(maxMonth, monthWheel.getCurrentItem() + 1);

        NumberWheelAdapter numericWheelAdapter = new NumberWheelAdapter(this, 1, maxMonth,getResources().getColor(R.color.white_3),getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
        monthWheel.setViewAdapter(numericWheelAdapter);
        monthWheel.setCurrentItem(curMonth - 1);
    }

    private void updateDayWheel()
    {
        Calendar calendar = Calendar.getInstance();
        // Day is set to 1 before month and year so that a current day such as 31 cannot roll a
        // shorter month over into the next when Calendar computes the maximum.
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
        // E.g. February 1992 gives 29 and February 1993 gives 28.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // In the current year and month, days stop at today's date.
        if (calendar.get(Calendar.YEAR) >= curYear && calendar.get(Calendar.MONTH) + 1 >= curMonth)
            maxDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int curDay = Math.min(maxDay, dayWheel.getCurrentItem() + 1);
        NumberWheelAdapter numericWheelAdapter = new NumberWheelAdapter(this, 1, maxDay  ,getResources().getColor(R.color.white_3),getResources().getDimensionPixelSize(R.dimen.wheelview_text_size));
        dayWheel.setViewAdapter(numericWheelAdapter);
        // The kept day is clamped to the new range, e.g. day 31 becomes 30 when April is picked.
        dayWheel.setCurrentItem(curDay - 1, true);
    }

    private void saveBirth(final WatchInfo watchInfo)
    {
        final TokenRequest tokenRequest = new TokenRequest();

        tokenRequest.steps.add(
                new RequestStep()
                {
                    @Override
                    public void execute()
                    {
                        if (tokenRequest.state == OurRequest.ResRequestState.Getting)
                        {
                            // The existing dialog is passed in and the result stored, so repeated
                            // state changes reuse one dialog.
                            loadingDialog = LoadingDialogHelper.showLoading(ModifyBirthActivity.this, loadingDialog);
                        }
                        else if(tokenRequest.isDone())
                        {
                            LoadingDialogHelper.dismissLoading(loadingDialog);

                            // Code 10000 is the only branch that returns the edited WatchInfo and
                            // closes; any other code shows an error and leaves the screen open for
                            // another try.
                            if(tokenRequest.resultCode == 10000)
                            {
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_KEY_WATCH_INFO",watchInfo);
                                setResult(RESULT_OK,intent);
                                finish();
                                return;
                            }

                            ErrorDialogHelper.showErrorCode(ModifyBirthActivity.this,R.string.str_store_set_item_failed, tokenRequest.resultCode);
                        }
                    }
                }
        );

        AppManager.getInstance().getWatchManagerModel().editWatchInfo(tokenRequest, watchInfo);
    }
}
