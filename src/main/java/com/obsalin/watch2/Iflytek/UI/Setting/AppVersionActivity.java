/*
 * Shows the app's version details and lets the user start an update when a newer build is known.
 * onCreate sends a config request through the shared model, binds four text views and fills them
 * from the shared model's cached version info. It then subscribes to the shared model's version
 * observable, so a later emission of 1 re-renders the views; onDestroy removes that subscription
 * under the same toString key. The update button compares the cached remote version code with the
 * installed one and either starts a download or shows an up-to-date dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Shared.AppVersionInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import rx.Subscription;
import rx.functions.Action1;

public class AppVersionActivity extends BaseActivity {
    private TextView appNameText;
    private TextView versionNameText;
    private TextView versionCodeText;
    private TextView updateTimeText;

    /**
     * Snapshot of the shared model's version info, replaced on each refreshViews; while it is null
     * the update button always shows the latest-version dialog.
     */
    private AppVersionInfo versionInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);
        setTitleRes(R.string.app_version);
        // The request is sent before the views are bound, which works because its step only
        // touches the loading and error dialogs, never the text views.
        requestAppConfig();
        appNameText = findViewById(R.id.app_name);
        versionNameText = findViewById(R.id.version_name);
        versionCodeText = findViewById(R.id.version_code);
        updateTimeText = findViewById(R.id.update_time);
        refreshViews();

        // Only an emitted code of 1 re-renders; an emission of 0, for example, leaves the views as
        // they are.
        Subscription sub = AppManager.getInstance().getSharedModel().versionObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer code) {
                if(code.intValue() == 1) {
                    refreshViews();
                }
            }
        });
        SubscriptionManager.add(this.toString(), sub);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        SubscriptionManager.remove(this.toString());
    }

    public void onClickBtnUpdateVersion(View view){
        // An update is offered only when cached info exists and its code is strictly greater than
        // the installed code; equal codes or missing info fall to the up-to-date dialog.
        if(versionInfo != null &&  versionInfo.getVersionCode() > AppManager.getInstance().getSharedModel().getLocalVersionCode(this)) {
            // Stops a second concurrent download; the toast is shown and no new update starts.
            if(AppManager.getInstance().getSharedView().isDownloading()) {
                Toast.makeText(this,R.string.app_is_downloading,Toast.LENGTH_SHORT).show();
                return;
            }
            AppManager.getInstance().getSharedView().startUpdate(this,true);

        } else {
            new CommonDialog.Builder(this).setTitle(R.string.update_notify).setMessage(R.string.latest_version_notify).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            }).show();
        }
    }

    private void refreshViews(){
        versionInfo = AppManager.getInstance().getSharedModel().getAppVersionInfo();
        // Null or empty values leave the label's existing text in place rather than blanking it.
        if(! TextUtils.isEmpty(AppManager.getInstance().getSharedModel().getAppVersion(this))) {
            appNameText.setText(AppManager.getInstance().getSharedModel().getAppVersion(this));
        }

        if(! TextUtils.isEmpty(AppManager.getInstance().getSharedModel().getVersionCodeText(this))) {
            String code = AppManager.getInstance().getSharedModel().getVersionCodeText(this);
            versionCodeText.setText(String.format(getString(R.string.version_code), code));

        }
        if (versionInfo != null) {
            if (!TextUtils.isEmpty(versionInfo.getVersionName())) {
                versionNameText.setText(versionInfo.getVersionName());
            }
            if (!TextUtils.isEmpty(versionInfo.getTime())) {
                // getTime is handed to DateUtil as a seconds string, and the formatted date
                // becomes the argument of the update_time format string.
                String updateTime = DateUtil.formatSecondsString(String.valueOf(versionInfo.getTime()), DateUtil.dateFormat);
                updateTimeText.setText(String.format(getString(R.string.update_time), updateTime));
            }
        }
    }

    /**
     * The single step checks the request state each time it executes: while Getting it shows the
     * loading dialog, and once done it hides it and shows an error for any result code other than
     * 10000.
     */
    private void requestAppConfig(){
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting){
                    // The returned dialog is kept in the field so the done branch dismisses the
                    // same one.
                    loadingDialog = LoadingDialogHelper.showLoading(AppVersionActivity.this,loadingDialog);
                    return;
                } else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if(request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(AppVersionActivity.this, R.string.get_watch_state_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getSharedModel().requestConfig(request);
    }

}
