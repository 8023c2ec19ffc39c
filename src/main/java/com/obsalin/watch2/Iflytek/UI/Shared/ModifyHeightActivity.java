/*
 * Edits the height stored in a WatchInfo. The number typed into the text field is checked on
 * confirm, written into the WatchInfo and saved through the watch manager model, and the updated
 * WatchInfo is returned to the caller with RESULT_OK. Only modify type 1, the default, loads a
 * WatchInfo and wires confirm. With any other type the field starts empty and confirm has no
 * listener.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class ModifyHeightActivity extends BaseActivity {
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    private EditText heightEditText;
    private ImageView sexImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Default text for the field when no WatchInfo supplies a height.
        String height = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_height);
        setTitleRes(R.string.watch_info_height);
        TextView finishTextView = findViewById(R.id.tv_right);
        finishTextView.setVisibility(0);
        finishTextView.setText(R.string.action_confirm);
        this.heightEditText = findViewById(R.id.et_height);
        this.sexImageView = findViewById(R.id.iv_sex);
        if (getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1) == 1) {
            // The saved copy wins over the intent extra, because onSaveInstanceState writes the
            // typed height into it.
            if (savedInstanceState != null) {
                this.watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
            } else {
                this.watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
            }
            if (this.watchInfo != null) {
                // The sex icon is left unset when the sex is neither Man nor Woman.
                if (this.watchInfo.getSex() == Sex.Man) {
                    this.sexImageView.setImageResource(R.drawable.sex_boy);
                } else if (this.watchInfo.getSex() == Sex.Woman) {
                    this.sexImageView.setImageResource(R.drawable.sex_girl);
                }
                height = this.watchInfo.getHeight();
                finishTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String heightStr = ModifyHeightActivity.this.heightEditText.getText().toString();
                        // Checks run in order: empty, non-digits, then the range 30–200 inclusive.
                        // For example, "12a" gets the not-a-number error, "25" the out-of-range
                        // error, and "150" is stored and saved.
                        if (TextUtils.isEmpty(heightStr)) {
                            ErrorDialogHelper.showErrorResId(ModifyHeightActivity.this, R.string.height_empty);
                        } else if (!RegexUtil.isDigits(heightStr)) {
                            ErrorDialogHelper.showErrorResId(ModifyHeightActivity.this, R.string.height_not_number);
                        } else if (Integer.parseInt(heightStr) < 30 || Integer.parseInt(heightStr) > 200) {
                            ErrorDialogHelper.showErrorResId(ModifyHeightActivity.this, R.string.height_out_of_range);
                        } else {
                            ModifyHeightActivity.this.watchInfo.setHeight(heightStr);
                            ModifyHeightActivity.this.saveWatchInfo(ModifyHeightActivity.this.watchInfo);
                        }
                    }
                });
            } else {
                // With no WatchInfo, onCreate returns before filling the field.
                return;
            }
        }
        this.heightEditText.setText(height);
        // Places the cursor after the pre-filled text.
        this.heightEditText.setSelection(this.heightEditText.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.watchInfo != null) {
            // Copies the unsaved text into the WatchInfo so the restored screen shows what was
            // typed.
            this.watchInfo.setHeight(this.heightEditText.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", this.watchInfo);
        }
    }

    /**
     * Shows the loading dialog while the request state is Getting. When the request is done,
     * result 10000 returns the WatchInfo as the result and finishes; any other code shows the
     * save-failed dialog with that code.
     */
    private void saveWatchInfo(WatchInfo watchInfo) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    ModifyHeightActivity.this.loadingDialog = LoadingDialogHelper.showLoading(ModifyHeightActivity.this, ModifyHeightActivity.this.loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ModifyHeightActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        Intent res = new Intent();
                        res.putExtra("INTENT_KEY_WATCH_INFO", ModifyHeightActivity.this.watchInfo);
                        ModifyHeightActivity.this.setResult(-1, res);
                        ModifyHeightActivity.this.finish();
                        return;
                    }
                    ErrorDialogHelper.showErrorCode(ModifyHeightActivity.this, R.string.height_save_failed, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}
