/*
 * onCreate reads the bind code and bind type from the intent and shows either the watch-phone
 * input or the administrator's phone. A tap on bind checks that a relation was entered and sends
 * bindWatch with the code, the phone, the nickname and the relation. On success the step opens
 * WatchInfoActivity with the WatchInfo the request returns and closes this screen. On failure it
 * shows the error and leaves the form as it is, so the user can try again.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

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
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

/**
 * Binds the watch of a checked bind code ("INTENT_KEY_BIND_CODE"). Type 0: the watch has no
 * administrator yet, and the binder confirms the watch's phone number ("INTENT_KEY_WATCH_PHONE").
 * Type 1: the watch has one, whose phone ("INTENT_KEY_ADMIN_PHONE") is shown. Either way the binder
 * names the child and their relation; a bound watch opens the child's profile to fill in.
 */
public class WatchBindActivity extends BaseActivity {
    private String bindCode;
    private int bindType;
    private EditText watchPhoneInput;
    private EditText nicknameInput;
    private EditText relationInput;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind);
        setTitleRes(R.string.watch_bind_title);
        bindCode = getIntent().getStringExtra("INTENT_KEY_BIND_CODE");
        // A missing extra gives 0, so an intent without a bind type is handled as type 0.
        bindType = getIntent().getIntExtra("INTENT_KEY_BIND_TYPE", 0);
        watchPhoneInput = findViewById(R.id.et_bind_watch_phone);
        nicknameInput = findViewById(R.id.et_bind_nickname);
        relationInput = findViewById(R.id.et_bind_relation);
        TextView adminPhoneText = findViewById(R.id.tv_bind_admin_phone);
        // Only 0 shows the phone input; every other value takes the administrator branch.
        if (bindType == 0) {
            watchPhoneInput.setVisibility(View.VISIBLE);
            watchPhoneInput.setText(getIntent().getStringExtra("INTENT_KEY_WATCH_PHONE"));
            adminPhoneText.setVisibility(View.GONE);
        } else {
            watchPhoneInput.setVisibility(View.GONE);
            adminPhoneText.setVisibility(View.VISIBLE);
            // The administrator's phone goes into a format string, so a missing extra is passed to
            // it as null.
            adminPhoneText.setText(getString(R.string.watch_bind_admin_phone, getIntent().getStringExtra("INTENT_KEY_ADMIN_PHONE")));
        }
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
    }

    private void bind() {
        String relation = relationInput.getText().toString().trim();
        // The relation is trimmed first, so input made only of spaces counts as empty and stops
        // the bind. The nickname is not checked and may be sent empty.
        if (TextUtils.isEmpty(relation)) {
            ErrorDialogHelper.showErrorResId(this, R.string.watch_bind_relation_empty);
            return;
        }
        // Type 1 sends an empty string as the watch phone, because that input is hidden and its
        // text is not read.
        String watchPhone = bindType == 0 ? watchPhoneInput.getText().toString().trim() : "";
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchBindActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The bound watch is read from the request extras under "watchinfo" and
                        // passed on unchanged.
                        WatchInfo watchInfo = (WatchInfo) request.extras.get("watchinfo");
                        Intent intent = new Intent(WatchBindActivity.this, WatchInfoActivity.class);
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        // Sets the flag read under INTENT_KEY_IS_BACK_MAIN_ACTIVITY to true for
                        // the profile screen.
                        intent.putExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", true);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any code other than 10000 shows the bind-failed message with that code
                        // and keeps this screen open.
                        ErrorDialogHelper.showErrorCode(WatchBindActivity.this, R.string.bind_failed_title, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().bindWatch(request, bindCode, watchPhone,
                nicknameInput.getText().toString().trim(), relation);
    }
}
