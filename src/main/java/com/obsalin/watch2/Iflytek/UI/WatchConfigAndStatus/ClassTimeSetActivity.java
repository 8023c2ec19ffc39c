/*
 * Adds or edits one class time entry: its title, begin and end time, repeat days and forbid mode.
 * The entry id comes from the launching intent, and the entry itself comes from the model. The id
 * "-1" selects add mode, which fills in a default title and the week list 1 through 5; any other
 * id makes the delete button visible. Title, time and repeat days are edited in separate screens
 * started for a result, and onActivityResult writes their answers into classTimeInfo before
 * redrawing. Save validates and sends the whole entry, while delete sends only the id; both close
 * the screen on result code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ClassTimeSetActivity extends BaseActivity{

    private TextView titleText;
    private TextView timeText;
    private TextView repeatText;
    private CheckBox muteModeCheck;
    private CheckBox disableWatchCheck;

    /**
     * Seven entries each, Monday first; repeatDayLabels prefixes each day name with the
     * front_everyweek string.
     */
    private ArrayList<String> weekDayNames;
    private ArrayList<String> repeatDayLabels;

    /**
     * The entry being edited. Every result from the sub-screens and every forbid mode tap writes
     * into it directly, and saveClassTime sends it as a whole.
     */
    private ClassTimeInfo classTimeInfo;
    private String classTimeId;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_set);
        classTimeId = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_ID");
        // In add mode the code below sets fields on the returned object, so the model must return
        // an entry for "-1" too.
        classTimeInfo = AppManager.getInstance().getWatchConfigModel().getClassTimeById(classTimeId);
        Button btnDelete = findViewById(R.id.btn_classtime_delete);
        // equals is called on the extra, so the launching intent must carry
        // INTENT_KEY_CLASSTIME_ID; both launches in ClassTimeActivity do.
        if (classTimeId.equals("-1")){  // Add classTime
            setTitleRes(R.string.label_add_classtime);
            classTimeInfo.setTitle(getString(R.string.labeltimemanagedetail));
            classTimeInfo.setWeekByIntList(Arrays.asList(1,2,3,4,5));
        } else {    // Edit classTime
            setTitleRes(R.string.label_edit_classtime);
            btnDelete.setVisibility(View.VISIBLE);
        }
        TextView tvSet = findViewById(R.id.tv_title);
        tvSet.setVisibility(View.VISIBLE);
        tvSet.setText(R.string.common_save);
        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClassTime();
            }
        });
        titleText = findViewById(R.id.tv_classtime_title);
        timeText = findViewById(R.id.tv_classtime_time);
        repeatText = findViewById(R.id.tv_classtime_repeat);
        disableWatchCheck = findViewById(R.id.cb_watch_disabled);
        muteModeCheck = findViewById(R.id.cb_watch_mute);
        LinearLayout lnForbidMode = findViewById(R.id.ln_classtime_forbidmode);
        // The forbid mode rows may be hidden, but classTimeInfo keeps and sends its forbid mode
        // either way.
        if (AppManager.getInstance().getWatchSkinModel().isForbidModeOptionEnabled(this))
            lnForbidMode.setVisibility(View.VISIBLE);
        else
            lnForbidMode.setVisibility(View.GONE);

        initWeekDayLabels();
        refreshViews();
    }

    private void refreshViews(){
        if (classTimeInfo != null) {
            titleText.setText(classTimeInfo.getTitle());
            // Times are stored in seconds and Date takes milliseconds, hence the factor 1000; a
            // stored 3600 becomes 3,600,000 ms. The product is computed as a long, since the same
            // values travel as long extras.
            Date beginTime = new Date(classTimeInfo.getBeginTime() * 1000);
            Date endTime = new Date(classTimeInfo.getEndTime() * 1000);
            String timeRange =
                    ClassTimeInfo.CLASSTIME_SDF.format(beginTime) + "-" +
                            ClassTimeInfo.CLASSTIME_SDF.format(endTime);
            timeText.setText(timeRange);
            showRepeatDays();

            // Forbid mode 1 checks mute; 0 or any other value checks disable. Every place in this
            // class that sets the two boxes sets them opposite to each other.
            if (classTimeInfo.getForbidMode() == 1){
                disableWatchCheck.setChecked(false);
                muteModeCheck.setChecked(true);
            } else {
                disableWatchCheck.setChecked(true);
                muteModeCheck.setChecked(false);
            }
        }
    }

    public void onClickLlTitle(View view) {
        Intent intent = new Intent(this, ClassTimeSetTitleActivity.class);
        intent.putExtra("INTENT_KEY_CLASSTIME_TITLE", classTimeInfo.getTitle());
        startActivityForResult(intent, 8);
    }

    public void onClickLlTime(View view) {
        Intent intent = new Intent(this, ClassTimeSetTimeActivity.class);
        intent.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", classTimeInfo.getBeginTime());
        intent.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", classTimeInfo.getEndTime());
        startActivityForResult(intent, 7);
    }

    public void onClickLlRepeat(View view) {
        Intent intent = new Intent(this, SelectWeekRepeatActivity.class);
        // putIntegerArrayListExtra takes an ArrayList, so the cast requires getWeekIntList to
        // return one at runtime; otherwise a ClassCastException is thrown here.
        intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_WEEK_LIST", (ArrayList<Integer>)classTimeInfo.getWeekIntList());
        startActivityForResult(intent, 31);
    }

    public void onClickBtnDeleteClassTime(View view) {
        deleteClassTime();
    }

    public void onClickLlWatchDisabled(View view) {
        // Stores forbid mode 0 at once and sets both boxes directly instead of going through
        // refreshViews.
        classTimeInfo.setForbidMode(0);
        disableWatchCheck.setChecked(true);
        muteModeCheck.setChecked(false);
    }

    public void onClickLlWatchMute(View view) {
        classTimeInfo.setForbidMode(1);
        disableWatchCheck.setChecked(false);
        muteModeCheck.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled or empty results change nothing, and the redraw is skipped as well.
        if (resultCode == RESULT_OK) {
            if (intent == null) {
                return;
            }
            // Request codes 8, 7 and 31 route each screen's answer to its case. Any other code
            // matches no case but still leads to the redraw below.
            switch (requestCode) {
                case 31:
                    ArrayList<Integer> results = intent.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                    classTimeInfo.setWeekByIntList(results);
                    showRepeatDays();
                    break;
                case 7:
                    classTimeInfo.setBeginTime(intent.getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 0));
                    // A missing time extra defaults to 0, which stores 0 seconds for that time.
                    classTimeInfo.setEndTime(intent.getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME", 0));
                    break;
                case 8:
                    classTimeInfo.setTitle(intent.getStringExtra("INTENT_KEY_CLASSTIME_TITLE"));
                    break;
            }
            refreshViews();
        }

    }

    private void initWeekDayLabels(){
        // Both lists are built from string resources, so their text follows the current locale.
        repeatDayLabels = new ArrayList<>();
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_monday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_tuesday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_wednesday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_thursday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_friday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_saturday));
        repeatDayLabels.add(getString(R.string.front_everyweek) + getString(R.string.weekday_sunday));

        weekDayNames = new ArrayList<>();
        weekDayNames.add(getString(R.string.weekday_monday));
        weekDayNames.add(getString(R.string.weekday_tuesday));
        weekDayNames.add(getString(R.string.weekday_wednesday));
        weekDayNames.add(getString(R.string.weekday_thursday));
        weekDayNames.add(getString(R.string.weekday_friday));
        weekDayNames.add(getString(R.string.weekday_saturday));
        weekDayNames.add(getString(R.string.weekday_sunday));
    }

    private void showRepeatDays(){
        // The repeat text is rebuilt from the week list through DateUtil. This runs from
        // refreshViews and after the repeat screen returns.
        repeatText.setText(DateUtil.formatRepeatDays(this, classTimeInfo.getWeekIntList()));
    }

    private void saveClassTime(){
        // Checks run in order, and only the first failure is reported: empty title, then a title
        // longer than 12 String.length units (a 13-character title fails), then an empty week
        // list.
        if (TextUtils.isEmpty(classTimeInfo.getTitle())){
            ErrorDialogHelper.showErrorResId(this, R.string.error_class_title_empty);
        } else if(classTimeInfo.getTitle().length()>12){
            ErrorDialogHelper.showErrorResId(this, R.string.error_class_title_overlong);
        }else if (classTimeInfo.getWeekIntList().isEmpty()) {
            ErrorDialogHelper.showErrorResId(this, R.string.error_class_time_repeat_empty);
        } else {
            TokenRequest request = new TokenRequest();
            request.listeners.add(new RequestStep() {
                @Override
                public void execute() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogHelper.showLoading(ClassTimeSetActivity.this, loadingDialog);
                    } else if (request.isDone()) {
                        LoadingDialogHelper.dismissLoading(loadingDialog);
                        // Success closes the screen; failure keeps it open with the edits still in
                        // classTimeInfo, so saving can be tried again.
                        if (request.resultCode == 10000) {
                            ClassTimeSetActivity.this.finish();
                        } else {
                            ErrorDialogHelper.showErrorCode(ClassTimeSetActivity.this,
                                    R.string.error_update_classtime, request.resultCode);
                        }
                    }
                }
            });

            AppManager.getInstance().getWatchConfigModel().saveClassTime(request, classTimeInfo);
        }
    }

    /**
     * delete one certain classtime
     */
    private void deleteClassTime() {
        TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ClassTimeSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        ClassTimeSetActivity.this.finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ClassTimeSetActivity.this, R.string.error_delete_class_time, request.resultCode);
                    }
                }
            }
        });

        // Sends only the id taken from the launching intent; the delete button is made visible
        // only in edit mode.
        AppManager.getInstance().getWatchConfigModel().deleteClassTime(request, classTimeId);
    }
}
