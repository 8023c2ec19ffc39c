/*
 * Lets the user type a watch bind code by hand, checks it with the server through the watch
 * manager model, and opens WatchBindActivity with what the check returned. The Next button in the
 * title bar trims the input and refuses an empty code with an error dialog. Otherwise it calls
 * checkCode, which builds a TokenRequest whose step shows the loading dialog while the request is
 * Getting. When the request is done, the step either starts the binding screen and closes this
 * one, or shows the result code as a bind failure.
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
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

/**
 * The bind code typed by hand instead of scanned: checked with the server as CaptureActivity checks
 * a scanned one, then bound on WatchBindActivity.
 */
public class WatchBindCodeActivity extends BaseActivity {
    private EditText codeInput;
    /**
     * Kept in a field so the dialog shown while Getting is the one dismissed when the request is
     * done; it is passed back to showLoading, which returns the dialog to keep.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind_code);
        setTitleRes(R.string.capture_enter_bind_code);
        codeInput = findViewById(R.id.et_bind_code);
        TextView nextView = findViewById(R.id.tv_right);
        nextView.setVisibility(View.VISIBLE);
        nextView.setText(R.string.action_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so a code made only of spaces counts as empty and never reaches the
                // server.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ErrorDialogHelper.showErrorResId(WatchBindCodeActivity.this, R.string.bind_code_empty);
                    return;
                }
                checkCode(code);
            }
        });
    }

    private void checkCode(final String code) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchBindCodeActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only result codes 31800 and 31802 lead to binding. They differ in the bind
                    // type and in which phone number the request's extras supply: 31800 gives type
                    // 0 with "watchphone", 31802 gives type 1 with "adminphone". Any other code
                    // ends in the error dialog.
                    if (request.resultCode == 31800 || request.resultCode == 31802) {
                        Intent intent = new Intent(WatchBindCodeActivity.this, WatchBindActivity.class);
                        intent.putExtra("INTENT_KEY_BIND_CODE", code);
                        if (request.resultCode == 31800) {
                            intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
                            intent.putExtra("INTENT_KEY_WATCH_PHONE", (String) request.extras.get("watchphone"));
                        } else {
                            intent.putExtra("INTENT_KEY_BIND_TYPE", 1);
                            intent.putExtra("INTENT_KEY_ADMIN_PHONE", (String) request.extras.get("adminphone"));
                        }
                        startActivity(intent);
                        // Finished so that Back from the binding screen does not return to the
                        // code entry.
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(WatchBindCodeActivity.this, R.string.bind_failed_title, request.resultCode);
                    }
                }
            }
        });
        // The step is added before the request is handed to checkWatch, so it is already in place
        // when the request's state first changes.
        AppManager.getInstance().getWatchManagerModel().checkWatch(request, code);
    }
}
