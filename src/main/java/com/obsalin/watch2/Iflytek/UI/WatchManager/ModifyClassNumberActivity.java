/*
 * Lets the user edit the class number of the WatchInfo passed in the intent and saves it through
 * the watch manager model. Confirm trims the input, ignores an empty value, rejects one longer
 * than 12 characters, and otherwise writes the value into watchInfo and sends it. A result code of
 * 10000 returns the edited WatchInfo to the caller as RESULT_OK and finishes; any other code shows
 * an error dialog and keeps the page open.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

public class ModifyClassNumberActivity extends BaseActivity{
    private EditText classNumberInput;
    /**
     * Read from the intent extra; this same object is edited, sent to the server and returned in
     * the result intent.
     */
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_class_number);
        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        setTitleRes(R.string.watch_info_class);
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.action_confirm);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is checked after trimming: "  ab  " becomes "ab" (2 characters),
                // while a 13-character value is rejected and an all-space value is ignored.
                final String classNumber = classNumberInput.getText().toString().trim();
                if(!TextUtils.isEmpty(classNumber))
				{
					if (classNumber.length() > 12)
					{
						ErrorDialogHelper.showErrorResId(ModifyClassNumberActivity.this,R.string.class_number_too_long);
					} else
					{
						// watchInfo is changed before the request is sent, so the in-memory object
						// holds the new value even when the save fails.
						watchInfo.setClassNumber(classNumber);
						saveClassNumber(watchInfo);
					}
                }
            }
        });

        // The input is looked up after the listener is set, which works because the listener reads
        // it only when clicked.
        classNumberInput = findViewById(R.id.et_class_number);
        if(watchInfo!=null)
        {
            classNumberInput.setText(watchInfo.getClassNumber());
        }
    }

    private void saveClassNumber(WatchInfo watchInfo){
        final TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting){
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyClassNumberActivity.this,loadingDialog);
                }else if (tokenRequest.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only code 10000 ends the page; any other code leaves it open so the user can
                    // retry.
                    if(tokenRequest.resultCode == 10000){
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyClassNumberActivity.this.watchInfo);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }else {
                        ErrorDialogHelper.showErrorCode(ModifyClassNumberActivity.this,R.string.dialog_title_notice,tokenRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(tokenRequest,watchInfo);
    }
}
