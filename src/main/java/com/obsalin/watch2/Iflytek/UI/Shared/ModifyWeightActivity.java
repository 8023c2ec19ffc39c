/*
 * onCreate fills the field from the passed WatchInfo and wires confirm only when the type is 1 and
 * a WatchInfo is present. Confirm checks the text in order: empty, not digits, then at most three
 * characters and between 5 and 150 inclusive. A valid value is set on the WatchInfo as typed and
 * saved by saveWatchInfo, whose request step shows loading while Getting and, when done, returns
 * the WatchInfo with RESULT_OK or shows the error code.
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
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Edits the child's weight in kg (type 1, as ModifyHeightActivity edits the height): whole numbers
 * from 5 to 150 are accepted, and the saved WatchInfo goes back.
 */
public class ModifyWeightActivity extends BaseActivity {
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    private EditText weightEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_weight);
        setTitleRes(R.string.watch_info_weight);
        TextView finishTextView = findViewById(R.id.tv_right);
        finishTextView.setVisibility(View.VISIBLE);
        finishTextView.setText(R.string.action_confirm);
        weightEditText = findViewById(R.id.et_weight);
        // A missing type counts as 1; other types leave confirm without a listener.
        if (getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1) != 1) {
            return;
        }
        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        if (watchInfo == null) {
            return;
        }
        weightEditText.setText(watchInfo.getWeight());
        // Puts the cursor after the current weight.
        weightEditText.setSelection(weightEditText.length());
        finishTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not trimmed, so the text is checked exactly as typed.
                String weightStr = weightEditText.getText().toString();
                if (TextUtils.isEmpty(weightStr)) {
                    ErrorDialogHelper.showErrorResId(ModifyWeightActivity.this, R.string.weight_empty);
                } else if (!RegexUtil.isDigits(weightStr)) {
                    ErrorDialogHelper.showErrorResId(ModifyWeightActivity.this, R.string.weight_not_number);
                } else if (weightStr.length() > 3 || Integer.parseInt(weightStr) < 5 || Integer.parseInt(weightStr) > 150) {
                    ErrorDialogHelper.showErrorResId(ModifyWeightActivity.this, R.string.weight_out_of_range);
                } else {
                    // Stored as typed, so "040" is saved with its leading zero.
                    watchInfo.setWeight(weightStr);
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
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyWeightActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only 10000 counts as saved; other codes show an error and leave the screen
                    // open for another try.
                    if (request.resultCode == 10000) {
                        Intent res = new Intent();
                        // The field is the object edited on confirm, so it carries the new weight.
                        res.putExtra("INTENT_KEY_WATCH_INFO", ModifyWeightActivity.this.watchInfo);
                        setResult(RESULT_OK, res);
                        finish();
                        return;
                    }
                    ErrorDialogHelper.showErrorCode(ModifyWeightActivity.this, R.string.dialog_title_notice, request.resultCode);
                }
            }
        });
        // The model performs the edit with this request and its step.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}
