/*
 * Lets the user edit the guard time settings for the current watch: two daily periods (going to
 * school and after school) plus the weekdays they repeat on, and then upload them. onCreate binds
 * the views, loads the stored GuardTimeInfo for the current watch id or builds a default one, and
 * renders it. Taps on the row layouts open ModifyGuardTimeActivity or SelectWeekRepeatActivity.
 * onActivityResult writes each returned value into the shared guardTime field and re-renders. The
 * save button validates guardTime, may ask for confirmation, and then sends it through the guard
 * model's update request.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GuardTimeSetActivity extends BaseActivity {

    /**
     * Kept between request steps so that showLoading can reuse the dialog while the request is in
     * progress and dismissLoading closes that same instance when it finishes.
     */
    private LoadingDialog loadingDialog;

    /**
     * Holds the settings being edited; every picker result and the final upload go through this
     * one object. It is only null before initGuardTime runs.
     */
    private GuardTimeInfo guardTime;

    private TextView gotoBeginText;
    private TextView gotoEndText;
    private TextView afterBeginText;
    private TextView afterEndText;
    private TextView weekText;
    private TextView gotoRangeText;
    private TextView afterRangeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_time_set);

        // Order matters: this binds the TextViews, the next call fills guardTime, and only then
        // can refreshViews render guardTime into those views.
        initViews();
        initGuardTime();

        refreshViews();
    }

    private void initGuardTime() {
        // Looks up the stored guard info by the watch currently selected in the watch manager
        // model; either the info or its time part may be absent.
        GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        if((guardInfo != null) && (guardInfo.getTimeInfo() != null)) {
            // Builds a new GuardTimeInfo from the stored time info, so the edits on this screen go
            // to that new object.
            guardTime = new GuardTimeInfo(guardInfo.getTimeInfo());
        }

        // Reached when nothing is stored for this watch, and fills in defaults instead.
        if(guardTime == null) {
            //set default
            guardTime= new GuardTimeInfo();
            Calendar calendar = Calendar.getInstance();
            calendar.set(1970, 1, 2);
            //初始化日期和时间
            calendar.set(Calendar.HOUR_OF_DAY, 7);
            calendar.set(Calendar.MINUTE, 30);
            calendar.set(Calendar.SECOND, 0);
            guardTime.setGotoSchoolPeriodBeginTime(calendar.getTimeInMillis());

            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            guardTime.setGotoSchoolPeriodEndTime(calendar.getTimeInMillis());

            calendar.set(Calendar.HOUR_OF_DAY, 16);
            guardTime.setAfterSchoolPeriodBeginTime(calendar.getTimeInMillis());

            calendar.set(Calendar.MINUTE, 30);
            guardTime.setAfterSchoolPeriodEndTime(calendar.getTimeInMillis());

            // Weekdays are stored as a comma-separated string; the default holds five entries.
            guardTime.setWeek("1,2,3,4,5");
        }
    }

    private void initViews() {
        setTitleRes(R.string.diQuanWatchSettingTial);

        TextView save = findViewById(R.id.save);
        save.setVisibility(View.VISIBLE);
        save.setText(R.string.ok);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. An empty repeat list shows an
                // error dialog. Next, the four times must strictly increase as compared by
                // DateUtil.secondsOfDay: go begin < go end < after begin < after end. For example,
                // going 07:30–08:00 with after-school starting at 07:50 fails because 08:00 >=
                // 07:50, and a toast is shown instead of saving.
                if (guardTime.getWeekIntList().isEmpty()) {
                    ErrorDialogHelper.showErrorResId(GuardTimeSetActivity.this, R.string.repeatCannotBeNull);
                } else if ((DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodBeginTime()) >= DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodEndTime()))
                        || (DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodEndTime()) >= DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodBeginTime()))
                        || (DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodBeginTime()) >= DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodEndTime()))) {
                    Toast.makeText(GuardTimeSetActivity.this, R.string.notice_time_range, Toast.LENGTH_SHORT).show();
                } else {

                    // An empty string means no warning. Each later check overwrites the message,
                    // so when both periods are too long only the combined message is left.
                    String warningString = "";

                    // 上学时段时间不能超过90分钟
                    if((DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodEndTime()) -
                            DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodBeginTime())) > (90 * 60)) {
                        warningString = getString(R.string.validate_time_range_50202);
                    }

                    // 放学时段时间不能超过90分钟
                    if((DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodEndTime()) -
                            DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodBeginTime())) > (90 * 60)) {
                        warningString = getString(R.string.validate_time_range_50201);
                    }

                    // 上放学时段时间都超过90分钟
                    if((DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodEndTime()) -
                            DateUtil.secondsOfDay(guardTime.getGotoSchoolPeriodBeginTime())) > (90 * 60) &&
                            (DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodEndTime()) -
                                    DateUtil.secondsOfDay(guardTime.getAfterSchoolPeriodBeginTime())) > (90 * 60)) {
                        warningString = getString(R.string.validate_time_range_50203);
                    }

                    // 提示
                    if(!TextUtils.isEmpty(warningString)) {
                        // The over-90-minute case is only a warning. OK still saves, and Cancel
                        // just closes the dialog, leaving guardTime as edited.
                        new CommonDialog.AlertDialogBuilder(GuardTimeSetActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(warningString)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        saveGuardTime();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        saveGuardTime();
                    }
                }
            }
        });

        gotoBeginText = findViewById(R.id.gotoBeginText);
        gotoEndText = findViewById(R.id.gotoEndText);
        afterBeginText = findViewById(R.id.afterBeginText);
        afterEndText = findViewById(R.id.afterEndText);
        weekText = findViewById(R.id.weekText);
        gotoRangeText = findViewById(R.id.gotoRangeText);
        afterRangeText = findViewById(R.id.afterRangeText);
    }

    private void refreshViews(){
        // Guarded so that the view is not rendered if guardTime is missing; in onCreate,
        // initGuardTime has already set it.
        if(guardTime != null) {
            gotoBeginText.setText(DateUtil.formatHourMinute(guardTime.getGotoSchoolPeriodBeginTime()));
            gotoEndText.setText(DateUtil.formatHourMinute(guardTime.getGotoSchoolPeriodEndTime()));
            afterBeginText.setText(DateUtil.formatHourMinute(guardTime.getAfterSchoolPeriodBeginTime()));
            afterEndText.setText(DateUtil.formatHourMinute(guardTime.getAfterSchoolPeriodEndTime()));

            // The range labels fill a format string with "begin-end", for example "07:30-08:00".
            gotoRangeText.setText(String.format(getString(R.string.gotoRange), DateUtil.formatHourMinute(guardTime.getGotoSchoolPeriodBeginTime())+"-"+DateUtil.formatHourMinute(guardTime.getGotoSchoolPeriodEndTime())));
            afterRangeText.setText(String.format(getString(R.string.rangeAfter), DateUtil.formatHourMinute(guardTime.getAfterSchoolPeriodBeginTime())+"-"+DateUtil.formatHourMinute(guardTime.getAfterSchoolPeriodEndTime())));

            List<Integer> weekList = guardTime.getWeekIntList();
            weekText.setText(DateUtil.formatRepeatDays(this, weekList));
        }
    }

    /**
     * Each row opens an editor with the field's current value under INTENT_KEY_GUARD_TIME. The
     * request code chosen here (26, 27, 28 or 47 for the times, 31 for the repeat days) decides
     * which field onActivityResult writes back. The two switch statements must keep the same
     * mapping.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.gotoBeginLayout:{
                Intent intent = new Intent(this, ModifyGuardTimeActivity.class);
                intent.putExtra("INTENT_KEY_GUARD_TIME", guardTime.getGotoSchoolPeriodBeginTime());
                startActivityForResult(intent, 26);
                break;
            }

            case R.id.afterBeginLayout:{
                Intent intent = new Intent(this, ModifyGuardTimeActivity.class);
                intent.putExtra("INTENT_KEY_GUARD_TIME", guardTime.getAfterSchoolPeriodBeginTime());
                startActivityForResult(intent, 27);
                break;
            }

            case R.id.afterEndLayout:{
                Intent intent = new Intent(this, ModifyGuardTimeActivity.class);
                intent.putExtra("INTENT_KEY_GUARD_TIME", guardTime.getAfterSchoolPeriodEndTime());
                startActivityForResult(intent, 28);
                break;
            }

            case R.id.goto_end_layout:{
                Intent intent = new Intent(this, ModifyGuardTimeActivity.class);
                intent.putExtra("INTENT_KEY_GUARD_TIME", guardTime.getGotoSchoolPeriodEndTime());
                startActivityForResult(intent, 47);
                break;
            }

            case R.id.repeatLayout:{
                Intent intent = new Intent(this, SelectWeekRepeatActivity.class);
                // The current weekday list is sent under INTENT_KEY_SELECTED_WEEK_LIST so that the
                // picker can start from it.
                intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_WEEK_LIST", (ArrayList<Integer>)guardTime.getWeekIntList());
                startActivityForResult(intent, 31);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result, such as the user backing out, leaves guardTime unchanged and skips the
        // refresh. If a time extra is missing, the value falls back to 0.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 27:{
                    guardTime.setAfterSchoolPeriodBeginTime(data.getLongExtra("INTENT_KEY_GUARD_TIME", 0));
                    break;
                }

                case 26:{
                    guardTime.setGotoSchoolPeriodBeginTime(data.getLongExtra("INTENT_KEY_GUARD_TIME", 0));
                    break;
                }
                case 28:{
                    guardTime.setAfterSchoolPeriodEndTime(data.getLongExtra("INTENT_KEY_GUARD_TIME", 0));
                    break;
                }
                case 47:{
                    guardTime.setGotoSchoolPeriodEndTime(data.getLongExtra("INTENT_KEY_GUARD_TIME", 0));
                    break;
                }
                case 31:{
                    // The result is read under INTENT_KEY_SELECTED_POSITION_LIST and joined back
                    // into the stored comma form. For example, [1, 3, 5] becomes "1,3,5", and an
                    // empty list becomes "".
                    ArrayList<Integer> selectedWeekList = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < selectedWeekList.size(); i++) {
                        stringBuilder.append(selectedWeekList.get(i));
                        if(i < selectedWeekList.size() - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    guardTime.setWeek(stringBuilder.toString());
                    break;
                }
            }
            // Runs after any OK result, so both the labels and the range summaries show the new
            // value.
            refreshViews();
        }
    }

    private void saveGuardTime() {
        // The step listener is added before requestUpdateGuard is called, so it is already
        // registered when the request changes state.
        TokenRequest request = new TokenRequest();
        request.stepListeners.add(new RequestStep() {
            @Override
            public void execute() {
                // execute runs at each step of the request. While the state is Getting, the
                // loading dialog is shown. Once isDone is true, the dialog is dismissed and the
                // result code is handled.
                if(request.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GuardTimeSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // A result code of 10000 counts as success; any other code is shown in an
                    // error dialog with that code.
                    if (request.resultCode == 10000) {
                        Intent intent = new Intent(GuardTimeSetActivity.this, GuardActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing GuardActivity in the
                        // task. It closes the activities above it, this screen included, and hands
                        // the intent to that instance rather than creating a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        ErrorDialogHelper.showErrorCode(GuardTimeSetActivity.this, R.string.notice, request.resultCode);
                    }
                }
            }
        });

        // Sends guardTime for the current watch with the "time" section name; the outcome comes
        // back only through the step listener above.
        AppManager.getInstance().getGuardModel().requestUpdateGuard(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), "time", guardTime);
    }
}
