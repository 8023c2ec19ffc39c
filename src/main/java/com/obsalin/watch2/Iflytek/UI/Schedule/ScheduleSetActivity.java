/*
 * Edits one schedule entry (a ScheduleInfo) for the current watch, either as a one-time alarm
 * picked on five date and time wheels or as a weekly repeat on chosen weekdays, and saves or
 * deletes it through the schedule model. The entry comes from the launch extra, or from saved
 * state after recreation. initViews maps its repeat type, content and epoch-second time onto the
 * buttons, text box and wheels. Pressing save checks the text and the chosen time, writes them
 * back into the same ScheduleInfo and passes it to saveSchedule. Weekday choices return from
 * SelectWeekRepeatActivity through onActivityResult, and year or month wheel changes rebuild the
 * day wheel so its length follows the selected month.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumberWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 设置日程Activity
 */
public class ScheduleSetActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

    /**
     * 星期标签
     */
    private ArrayList<String> weekLabelsFull;
    /**
     * Same seven weekdays as weekLabelsFull, Monday first, but without the every-week prefix; both
     * lists are filled by initWeekLabels.
     */
    private ArrayList<String> weekLabels;

    // 日程内容
    private ScheduleInfo scheduleInfo;

    /**
     * UI
     */

    // 星期、一次性选择按钮
    private Button repeatButton, onceButton;
    // 布局
    private LinearLayout loadingLayout, repeatLayout, onceLayout;
    // 年wheel、月wheel、日wheel、时wheel、分wheel
    private WheelView yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel;
    // 重复周期文本、内容输入框
    private TextView repeatText;
    /**
     * Holds the description; its text is copied into scheduleInfo only during the save click,
     * after the empty and 20-character checks pass.
     */
    private EditText contentEdit;
    // 数据正在加载UI
    private LoadingDialog loadingDialog;

    /* 生命周期 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_set);

        // After recreation the copy written by onSaveInstanceState is used instead of the launch
        // extra, so a repeat type and weekdays picked before recreation survive; initViews
        // dereferences scheduleInfo at once.
        if (savedInstanceState != null) {
            scheduleInfo = savedInstanceState.getParcelable("INTENT_KEY_SCHEDULE_INFO");
        } else {
            scheduleInfo = getIntent().getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        }

        // scheduleInfo must be set before initViews, which reads it for the title, the mode
        // buttons and the wheels.
        initWeekLabels();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the watch-change subscription registered under this same toString() key in
        // initViews.
        SubscriptionManager.unsubscribe(toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only scheduleInfo is kept; on recreation the wheels are rebuilt from its stored time and
        // the text box from its content, which only the save click writes, so edits made without
        // pressing save come back as they were stored.
        outState.putParcelable("INTENT_KEY_SCHEDULE_INFO", scheduleInfo);
    }

    /* 事件 */

    @Override
    public void onClick(View v) {
        // Also reached synchronously from initViews through performClick on one of the two mode
        // buttons.
        switch (v.getId()) {
            // 一次性或者周重复
            case R.id.btn_ScheduleSet:
                // The selected check makes a tap on the mode that is already active do nothing.
                if (!onceButton.isSelected()) {
                    onceButton.setSelected(true);
                    repeatLayout.setVisibility(View.GONE);
                    onceLayout.setVisibility(View.VISIBLE);
                    repeatButton.setSelected(false);

                    // Repeat type 0 marks a one-time schedule; the save branch then requires a
                    // future time.
                    scheduleInfo.setRepeatType(0);
                }
                break;
            case R.id.btn_ScheduleRemove:
                deleteSchedule();
                break;
            case R.id.btn_repeat_ScheduleSet:
                if (!repeatButton.isSelected()) {
                    repeatButton.setSelected(true);
                    onceButton.setSelected(false);
                    repeatLayout.setVisibility(View.VISIBLE);
                    onceLayout.setVisibility(View.GONE);

                    // Repeat type 1 marks a weekly schedule; save then requires a non-empty
                    // weekday list instead of a future time.
                    scheduleInfo.setRepeatType(1);
                }
                break;
            // 选择周内容
            case R.id.WeekRepeatLayout_ScheduleSet: {
                Intent intent = new Intent(this, SelectWeekRepeatActivity.class);
                // The cast requires getWeekList to return an ArrayList, otherwise a
                // ClassCastException is thrown here.
                intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_WEEK_LIST",
                        (ArrayList<Integer>) scheduleInfo.getWeekList());
                // Request code 31 is matched in onActivityResult to take the returned weekday
                // list.
                startActivityForResult(intent, 31);
                break;
            }
            // 保存
            case R.id.tv_CustomPageToolBar_Base_CancelAndOk: {
                // 检查填写内容
                String content = contentEdit.getText().toString();
                // 内容不为空
                if (TextUtils.isEmpty(content)) {
                    ErrorDialogHelper.showErrorResId(this, R.string.error_prompt_empty_schedule_description);
                    return;
                }
                // 描述长度
                if(content.length() > 20) {
                	ErrorDialogHelper.showErrorResId(this, R.string.error_prompt_max_20_chars);
                	return;
                }
                scheduleInfo.setContent(content);

                // 日期选择
                Calendar today = Calendar.getInstance();
                // Wheel items are offsets: year item 0 is 1900, so item 100 is 2000; month item
                // equals Calendar's zero-based month; day item 0 is day 1; hour and minute items
                // are the values themselves.
                today.set(Calendar.YEAR, 1900 + yearWheel.getCurrentItem());
                today.set(Calendar.MONTH, monthWheel.getCurrentItem());
                today.set(Calendar.DAY_OF_MONTH, 1 + dayWheel.getCurrentItem());
                today.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
                today.set(Calendar.MINUTE, minuteWheel.getCurrentItem());

                // 不为重复闹钟时
                if (scheduleInfo.getRepeatType().intValue() == 0) {
                    // 闹铃时间小于当前时间，
                    if (today.getTimeInMillis() < System.currentTimeMillis()) {
                        // 仅提示
                        ErrorDialogHelper.showErrorResId(this,
                                R.string.error_prompt_future_alarm_time);
                        return;
                    }
                } else if (scheduleInfo.getRepeatType().intValue() == 1) {
                    // 重复闹钟需选择星期
                    if (scheduleInfo.getWeekList().isEmpty()) {
                        ErrorDialogHelper.showErrorResId(this, R.string.choose_repeat_tip);
                        return;
                    }
                }

                // Time is stored in whole seconds; for example, 1700000000123 ms is stored as
                // 1700000000. It is read back with * 1000L in initViews.
                scheduleInfo.setTime(today.getTimeInMillis() / 1000);

                // The activity closes only when the request reports success; otherwise it stays
                // open with the edited values.
                saveSchedule(scheduleInfo);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only RESULT_OK responses are handled, so backing out of the weekday picker keeps the
     * previous list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 用户点按OK
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 31: {

                // The selection is read back under INTENT_KEY_SELECTED_POSITION_LIST, not under
                // the key used for the outgoing extra.
                ArrayList<Integer> selectedWeeks = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");

                scheduleInfo.setWeekList(selectedWeeks);
                // Refreshes the summary text beside the repeat label from the new list.
                showRepeatDays();
            }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds two parallel lists in the same Monday-to-Sunday order, index 0 being Monday; each
     * full label is the every-week string followed by the day name.
     */
    private void initWeekLabels() {

        weekLabelsFull = new ArrayList<String>();
        weekLabels = new ArrayList<String>();
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.monday)));
        weekLabels.add(getString(R.string.monday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.tuesday)));
        weekLabels.add(getString(R.string.tuesday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.wednesday)));
        weekLabels.add(getString(R.string.wednesday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.thursday)));
        weekLabels.add(getString(R.string.thursday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.friday)));
        weekLabels.add(getString(R.string.friday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.saturday)));
        weekLabels.add(getString(R.string.saturday));
        weekLabelsFull.add(getString(R.string.every_week).concat(getString(R.string.sunday)));
        weekLabels.add(getString(R.string.sunday));
    }

    /**
     * 页面数据刷新
     */
    private void initViews() {

        ((ImageView) findViewById(R.id.rl_CustomPageToolBar_Base_Back)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Back icon: a touch-down hides the keyboard, and move events are consumed by
                // handleTouch.
                return handleTouch(event);
            }
        });

        // 页面标题
        if (scheduleInfo.getId().equals("-1")) {
            // 新建日程
            setTitleRes(R.string.setAlarm);
        } else {
            // 编辑日程
            setTitleRes(R.string.remind);
        }

        // 控件
        repeatButton = findViewById(R.id.btn_repeat_ScheduleSet);
        onceButton = findViewById(R.id.btn_ScheduleSet);
        loadingLayout = findViewById(R.id.ll_Loading_ScheduleSet);
        repeatLayout = findViewById(R.id.WeekRepeatLayout_ScheduleSet);
        onceLayout = findViewById(R.id.CustomDateTimePickerLayout_ScheduleSet);
        yearWheel = findViewById(R.id.year_CustomDateTimePicker);
        monthWheel = findViewById(R.id.month_CustomDateTimePicker);
        dayWheel = findViewById(R.id.day_CustomDateTimePicker);
        hourWheel = findViewById(R.id.hour_CustomDateTimePicker);
        minuteWheel = findViewById(R.id.minute_CustomDateTimePicker);
        Button removeButton = findViewById(R.id.btn_ScheduleRemove);
        repeatText = ((TextView) repeatLayout.findViewById(R.id.tv_RightText_CustomNavBarItem_Right));
        contentEdit = findViewById(R.id.et_ScheduleSet);
        final TextView saveText = findViewById(R.id.tv_CustomPageToolBar_Base_CancelAndOk);

        saveText.setText(R.string.save);
        saveText.setVisibility(View.VISIBLE);
        // A tap on this text lands in onClick under its id and starts the save checks.
        saveText.setOnClickListener(this);

        // 注册事件
        repeatButton.setOnClickListener(this);
        onceButton.setOnClickListener(this);

        // 根据数据状态确定布局
        if (scheduleInfo.getRepeatType().intValue() == 1) {
            // performClick runs onClick synchronously, which selects the matching button, shows
            // its layout and writes the same repeat type back; any repeat type other than 1 is
            // treated as one-time.
            repeatButton.performClick();

        } else {
            onceButton.performClick();
        }

        ((TextView) repeatLayout.findViewById(R.id.tv_LeftText_CustomNavBarItem_Right)).setText(R.string.schedule_repeat);

        repeatLayout.setOnClickListener(this);
        // repeatLayout has both a click and a touch listener; handleTouch returns false on down
        // and up, so the click that opens the weekday picker still fires, while move events are
        // consumed.
        repeatLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});

        // 显示重复周期
        showRepeatDays();

        // 填写数据
        fillDescription();

        // 设置属性值
        Date date = new Date(scheduleInfo.getTime() * 1000L);
        // Stored time is in epoch seconds; multiplying by 1000L in a long gives the milliseconds
        // Date expects, and Today then splits it into local year, month, day, hour and minute.
        Calendar Today = Calendar.getInstance();
        Today.setTime(date);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // The year wheel runs from 1900 to ten years past the current year, so its item index is
        // year minus 1900.
        int limit = 10;
        int maxYear = currentYear + limit;
        // 设置年份
        yearWheel.setViewAdapter(new NumberWheelAdapter(this, 1900, maxYear, getResources().getColor(R.color.color_989BA2), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body)));
        yearWheel.setCurrentItem(Today.get(Calendar.YEAR) - 1900);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.setItemTextStyle(getResources().getColor(R.color.color_007FD5), getResources().getColor(R.color.color_88b0b0b0), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body));
        // Only the year and month wheels get this listener, because only they change the number of
        // days; onChanged then calls updateDayWheel.
        yearWheel.addChangingListener(this);
        // month
        monthWheel.setViewAdapter(new NumberWheelAdapter(this, 1, 12, getResources().getColor(R.color.color_989BA2), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body)));
        // Labels 1 to 12 sit at items 0 to 11, matching Calendar's zero-based MONTH, so March
        // (MONTH 2) shows as 3 at item 2.
        monthWheel.setCurrentItem(Today.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.setItemTextStyle(getResources().getColor(R.color.color_007FD5), getResources().getColor(R.color.color_88b0b0b0), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body));
        monthWheel.addChangingListener(this);
        // day
        updateDayWheel();
        // updateDayWheel has just sized the day adapter from the year and month set above, so day
        // d lands on item d - 1.
        dayWheel.setCurrentItem(Today.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        dayWheel.setCyclic(true);
        dayWheel.setItemTextStyle(getResources().getColor(R.color.color_007FD5), getResources().getColor(R.color.color_88b0b0b0), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body));
        // hour
        hourWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 23, getResources().getColor(R.color.color_989BA2), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body)));
        // Hour items 0 to 23 and minute items 0 to 59 equal their values directly.
        hourWheel.setCurrentItem(Today.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        hourWheel.setCyclic(true);
        hourWheel.setItemTextStyle(getResources().getColor(R.color.color_007FD5), getResources().getColor(R.color.color_88b0b0b0), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body));
        // minute
        minuteWheel.setViewAdapter(new NumberWheelAdapter(this, 0, 59, getResources().getColor(R.color.color_989BA2), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body)));
        minuteWheel.setCurrentItem(Today.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);
        minuteWheel.setItemTextStyle(getResources().getColor(R.color.color_007FD5), getResources().getColor(R.color.color_88b0b0b0), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body));

        // 编辑已有日程时显示删除按钮，新建时没有删除按钮
        if (!scheduleInfo.getId().equals("-1")) {
            // Only an existing schedule gets a click handler here, so deleteSchedule is reachable
            // only when the id is not -1.
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
        }

        // 监听当前手表变化
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject().subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer arg0) {
                // Each change of the current watch id makes the loading layout visible again.
                showLoadingLayout();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        // Shown right after setup as well, whether or not the watch changes.
        showLoadingLayout();

    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The changed values are ignored and the wheels are read directly; for example, moving the
        // month wheel from January to February in a non-leap year shrinks the day wheel from 31 to
        // 28 items.
        updateDayWheel();
    }

    private void showLoadingLayout() {
        // Only makes the loading layout visible.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * DateUtil turns the stored weekday list into the summary text; this runs at setup and after
     * the picker returns.
     */
    private void showRepeatDays() {

        // 设置重复周期提示
        repeatText.setText(DateUtil.formatRepeatDays(this, scheduleInfo.getWeekList()));
    }

    private void fillDescription() {
        contentEdit.setText(scheduleInfo.getContent());
        // Puts the cursor after the existing text.
        contentEdit.setSelection(contentEdit.length());
    }

    private void updateDayWheel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1900 + yearWheel.getCurrentItem());
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Day 1 is set before measuring so that the current day of month, such as the 31st, cannot
        // roll the calendar into the next month; for February 2024 getActualMaximum then gives 29.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        dayWheel.setViewAdapter(new NumberWheelAdapter(this, 1, days, getResources().getColor(R.color.color_989BA2), getResources()
                .getDimensionPixelSize(R.dimen.common_text_size_body)));
        // Keeps the previous day when it still exists, otherwise clamps to the last day: item 30
        // (the 31st) becomes item 27 when the new month has 28 days.
        int currentDay = Math.min(days, dayWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(currentDay - 1, true);

    }

    private void saveSchedule(ScheduleInfo scheduleInfo) {
        TokenRequest request = new TokenRequest();
        // The step reads request.state on each call: while Getting it shows the loading dialog,
        // reusing the current one, and once done it dismisses the dialog and checks the result.
        request.steps.add(new RequestStep() {

            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is the only result code treated as success; success returns RESULT_OK
                    // with an empty intent, and any other code shows the save error with that code
                    // and keeps the screen open.
                    if (request.resultCode == 10000) {
                        Intent DataIntent = new Intent();
                        setResult(RESULT_OK, DataIntent);
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ScheduleSetActivity.this, R.string.error_save_schedule, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(request, scheduleInfo);
    }

    private void deleteSchedule() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {

            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Unlike save, deletion finishes without setResult, so the caller receives
                        // the default RESULT_CANCELED.
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ScheduleSetActivity.this, R.string.error_delete_schedule, request.resultCode);
                    }
                }
            }
        });
        // Only the id is sent, so deleting needs none of the form checks that save applies.
        AppManager.getInstance().getScheduleModel().deleteSchedule(request, scheduleInfo.getId());
    }
    

	/**
	 * Shared by the back icon and the repeat row: down hides the soft keyboard for contentEdit's
	 * window and returns false so the view still handles the touch, move returns true so it is
	 * consumed, and every other action returns false.
	 */
	private boolean handleTouch(MotionEvent event) {
        boolean result = false;
        
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place.
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                break;
            case MotionEvent.ACTION_MOVE:
                result = true;
                break;
        }
        
        return result;
    }
}
