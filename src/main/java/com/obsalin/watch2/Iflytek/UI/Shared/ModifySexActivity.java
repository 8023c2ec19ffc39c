/*
 * onCreate shows the passed WatchInfo's sex and wires the boy, girl and confirm taps only when the
 * type is 1 and a WatchInfo is present. select() is the single place that changes selectedSex and
 * keeps both options' selected state and check mark in step with it. Confirm refuses anything but
 * Man or Woman, sets the choice on the WatchInfo and calls saveWatchInfo, whose request step shows
 * loading while Getting and, when done, returns the WatchInfo with RESULT_OK or shows the error
 * code.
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
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Picks the child's sex (boy or girl) for the watch passed in "INTENT_KEY_WATCH_INFO" (type 1);
 * confirm saves it and hands the WatchInfo back, as ModifyHeightActivity does.
 */
public class ModifySexActivity extends BaseActivity {
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    private TextView boyView;
    private TextView girlView;
    /**
     * Stays UnKnow until select runs; confirm refuses to save it.
     */
    private Sex selectedSex = Sex.UnKnow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_sex);
        setTitleRes(R.string.watch_info_gender);
        TextView finishTextView = findViewById(R.id.tv_right);
        finishTextView.setVisibility(View.VISIBLE);
        finishTextView.setText(R.string.action_confirm);
        boyView = findViewById(R.id.tv_sex_boy);
        girlView = findViewById(R.id.tv_sex_girl);
        // A missing type counts as 1; any other type leaves the options and confirm without
        // listeners.
        if (getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1) != 1) {
            return;
        }
        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        // Without a WatchInfo nothing is wired.
        if (watchInfo == null) {
            return;
        }
        // Shows the stored value; if it is neither Man nor Woman, neither option is checked and
        // confirm asks for a choice.
        select(watchInfo.getSex());
        boyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(Sex.Man);
            }
        });
        girlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(Sex.Woman);
            }
        });
        finishTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing chosen yet: the child's sex cannot be saved as unknown.
                if (selectedSex != Sex.Man && selectedSex != Sex.Woman) {
                    // The screen stays open after the error, so the user can tap an option and
                    // confirm again.
                    ErrorDialogHelper.showErrorResId(ModifySexActivity.this, R.string.sex_not_selected);
                    return;
                }
                // The choice is set on the same object that is sent and, on success, handed back.
                watchInfo.setSex(selectedSex);
                saveWatchInfo(watchInfo);
            }
        });
    }

    /**
     * Always call this rather than setting selectedSex directly, or the views would show a
     * different choice from the one saved.
     */
    private void select(Sex sex) {
        selectedSex = sex;
        boyView.setSelected(sex == Sex.Man);
        girlView.setSelected(sex == Sex.Woman);
        // The check mark is a right-side drawable; 0 removes it, so only the chosen option shows
        // it.
        boyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sex == Sex.Man ? R.drawable.watchmgr_check_on : 0, 0);
        girlView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sex == Sex.Woman ? R.drawable.watchmgr_check_on : 0, 0);
    }

    private void saveWatchInfo(WatchInfo watchInfo) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step checks the request's state: while Getting it shows loading, passing the
                // current dialog and keeping the one returned.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ModifySexActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only 10000 counts as saved; any other code is shown as an error and the
                    // screen stays open.
                    if (request.resultCode == 10000) {
                        Intent res = new Intent();
                        res.putExtra("INTENT_KEY_WATCH_INFO", ModifySexActivity.this.watchInfo);
                        setResult(RESULT_OK, res);
                        finish();
                        return;
                    }
                    ErrorDialogHelper.showErrorCode(ModifySexActivity.this, R.string.dialog_title_notice, request.resultCode);
                }
            }
        });
        // The model performs the edit with this request and its step.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}
