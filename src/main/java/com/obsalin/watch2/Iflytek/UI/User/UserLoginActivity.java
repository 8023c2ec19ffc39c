/*
 * Logs in with a phone number and a password typed by the user. The button hands both to login,
 * which builds a TokenRequest with a single step that follows the request. While the request is
 * Getting the step shows a loading dialog; when it is done, the step either opens MainActivity or
 * shows an error. The request itself goes through the user model together with the value stored
 * under "did".
 */
package com.obsalin.watch2.Iflytek.UI.User;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

/**
 * Password login; on success the main screen opens, as AppStartActivity opens it for a stored token.
 */
public class UserLoginActivity extends BaseActivity {
    private EditText phoneEditText;
    private EditText passwordEditText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        phoneEditText = findViewById(R.id.et_phone);
        passwordEditText = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is trimmed, but the password is passed exactly as typed, so any spaces
                // in it count.
                login(phoneEditText.getText().toString().trim(), passwordEditText.getText().toString());
            }
        });
    }

    private void login(String phone, String pwd) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(UserLoginActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On 10000 the main screen starts and this screen finishes, so back does not
                    // return to the login form.
                    if (request.resultCode == 10000) {
                        startActivity(new Intent(UserLoginActivity.this, MainActivity.class));
                        finish();
                    } else if (request.resultCode == 10011) {
                        // For 10011 the wait in seconds comes from the request's extras under
                        // pwd_error_retry_seconds and is put into the login_retry_later text.
                        int retrySeconds = request.extras.get("pwd_error_retry_seconds");
                        ErrorDialogHelper.showErrorText(UserLoginActivity.this, getString(R.string.login_retry_later, retrySeconds));
                    } else {
                        // Any other code shows the generic failure together with the code.
                        ErrorDialogHelper.showErrorCode(UserLoginActivity.this, R.string.login_failed, request.resultCode);
                    }
                }
            }
        });
        // An empty string is sent when nothing is stored under did.
        AppManager.getInstance().getUserModel().loginWithPasswordDefaultLang(request, phone, pwd,
                PreferenceUtil.getString("did", ""), "obsalin");
    }
}
