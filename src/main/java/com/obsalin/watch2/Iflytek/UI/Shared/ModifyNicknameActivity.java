/*
 * onCreate fills the field from the passed WatchInfo and wires the confirm button only when the
 * type is 1 and a WatchInfo is present; otherwise the button shows but does nothing. Confirm
 * validates the trimmed text, sets it on the WatchInfo and calls saveWatchInfo, which sends it
 * through the watch manager model with a TokenRequest. The request's step shows a loading dialog
 * while the request is Getting, and once it is done either returns the WatchInfo with RESULT_OK or
 * shows the error code and keeps the screen open.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Edits the child's nickname of the watch passed in "INTENT_KEY_WATCH_INFO" (type 1) and hands the
 * saved WatchInfo back, as ModifyHeightActivity does.
 */
public class ModifyNicknameActivity extends BaseActivity {
    /**
     * Counted in chars after trimming, so an 11-character name is refused.
     */
    private static final int MAX_NICKNAME_LENGTH = 10;

    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    private EditText nicknameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        setTitleRes(R.string.watch_info_nickname);
        TextView finishTextView = findViewById(R.id.tv_right);
        finishTextView.setVisibility(View.VISIBLE);
        finishTextView.setText(R.string.action_confirm);
        nicknameEditText = findViewById(R.id.et_nickname);
        // A missing type counts as 1.
        if (getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1) != 1) {
            return;
        }
        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        // Without a WatchInfo there is nothing to edit, so the confirm listener is not set.
        if (watchInfo == null) {
            return;
        }
        nicknameEditText.setText(watchInfo.getName());
        // Puts the cursor after the current name.
        nicknameEditText.setSelection(nicknameEditText.length());
        finishTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of spaces only counts as empty.
                String nickname = nicknameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    ErrorDialogHelper.showErrorResId(ModifyNicknameActivity.this, R.string.nickname_empty);
                } else if (nickname.length() > MAX_NICKNAME_LENGTH) {
                    ErrorDialogHelper.showErrorResId(ModifyNicknameActivity.this, R.string.nickname_too_long);
                } else {
                    // The name is set on the same object that is sent and, on success, handed
                    // back.
                    watchInfo.setName(nickname);
                    saveWatchInfo(watchInfo);
                }
            }
        });
    }

    private void saveWatchInfo(WatchInfo watchInfo) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step checks the request's state: while Getting it shows loading, passing the
                // current dialog and keeping the one returned.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyNicknameActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only 10000 counts as saved; any other code is shown as an error and the user
                    // can confirm again.
                    if (request.resultCode == 10000) {
                        Intent res = new Intent();
                        // The field is the same object edited in the click handler, so it carries
                        // the new name.
                        res.putExtra("INTENT_KEY_WATCH_INFO", ModifyNicknameActivity.this.watchInfo);
                        setResult(RESULT_OK, res);
                        finish();
                        return;
                    }
                    ErrorDialogHelper.showErrorCode(ModifyNicknameActivity.this, R.string.dialog_title_notice, request.resultCode);
                }
            }
        });
        // The request and its step are given to the model, which performs the edit.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}
