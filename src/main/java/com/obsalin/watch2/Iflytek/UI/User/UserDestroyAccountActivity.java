/*
 * Lets a signed-in user delete their account, but only once no watch is bound. onCreate asks the
 * watch manager model to refresh its watch list, and onClickDestroyAccount reads that list at
 * click time. A non-empty list only shows a warning; an empty one asks for confirmation, after
 * which destroyAccount sends the request. The request's state listener shows a loading dialog
 * while it runs, and when it finishes it branches on resultCode: it clears the session and returns
 * to login, shows the same bound-watch warning, or shows an error toast.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.OurRequestStateListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomBottomDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LocalSessionCleaner;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;

/**
 * 注销账户界面
 */
public class UserDestroyAccountActivity extends BaseActivity {

    /**
     * Shared between the listener's start and finish steps: showLoading receives the current
     * dialog and its result is stored back, so dismissLoading closes that same dialog.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_destroy_account_activity);

        setTitleRes(R.string.destroy_title);

        // Nothing here waits for this request; onClickDestroyAccount reads getWatchList whenever
        // the user taps, so the check depends on what the model holds at that moment.
        AppManager.getInstance().getWatchManagerModel().requestWatchList(new TokenRequest());
    }

    public void onClickDestroyAccount(View view) {
        // Layout click handler. This local check is not final, because destroyAccount can still
        // get resultCode 19001 and shows the same warning in that case.
        if (AppManager.getInstance().getWatchManagerModel().getWatchList().size() > 0){ // 已绑定手表，弹出注销账户警示
            new CustomBottomDialog.Builder(this)
                    .setTitle(R.string.text_destroy_title)
                    .setMessage(R.string.destroy_warning)
                    .setMessageGravity(Gravity.CENTER)
                    .setPositiveButton(R.string.text_button_done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .show();
        } else { // 未绑定手表 再次弹出询问是否注销账号dialog
            // With no watches, the destructive choice sits on the negative button and cancel on
            // the positive one, so the request is sent only after an explicit tap on
            // text_destroy_ok.
            new CustomBottomDialog.Builder(this)
                    .setTitle(R.string.text_destroy_title)
                    .setMessage(R.string.text_destroy_confirm_msg)
                    .setMessageGravity(Gravity.CENTER)
                    .setNegativeButton(R.string.text_destroy_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            destroyAccount();
                        }
                    })
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .show();
        }
    }

    /**
     * The listener is added before requestDestroyAccount is called, so every state change the
     * model reports for this request reaches it.
     */
    private void destroyAccount() {
        final TokenRequest request = new TokenRequest();
        request.stateListeners.add(new OurRequestStateListener() {
            @Override
            public void onStateChanged() {
                // Getting shows the loading dialog; any finished state, success or failure,
                // dismisses it before the result code is inspected.
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(UserDestroyAccountActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only 10000 takes the success path; 19001 repeats the bound-watch warning
                    // from onClickDestroyAccount, and every other code goes to ErrorToast along
                    // with the code itself.
                    if (request.resultCode == 10000) {
                        // 注销成功
                        Toast.makeText(UserDestroyAccountActivity.this, R.string.text_destroy_success, Toast.LENGTH_SHORT).show();
                        // Login info and local session data are cleared, and every tracked screen is
                        // finished, before the login screen is started as the only screen.
                        AppManager.getInstance().getUserModel().clearSession();
                        LocalSessionCleaner.clear();
                        ActivityTracker.finishAll();
                        Intent loginIntent = new Intent(UserDestroyAccountActivity.this, UserLoginActivity.class);
                        startActivity(loginIntent);
                    } else if (request.resultCode == 19001) { // 弹出注销账户警示
                        new CustomBottomDialog.Builder(UserDestroyAccountActivity.this)
                                .setTitle(R.string.text_destroy_title)
                                .setMessage(R.string.destroy_warning)
                                .setMessageGravity(Gravity.CENTER)
                                .setPositiveButton(R.string.text_button_done, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .show();
                    } else {
                        ErrorToast.showError(UserDestroyAccountActivity.this, R.string.text_destroy_title, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().requestDestroyAccount(request);
    }
}
