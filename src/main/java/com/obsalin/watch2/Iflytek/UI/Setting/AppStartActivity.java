/*
 * Serves as the launch screen: it leaves at once when it is not the task root, blocks rooted
 * devices with a dialog, and otherwise makes sure phone state, storage and at least one location
 * permission are granted before starting push and moving on. On API 23 and up, missing permissions
 * are requested with code 201, sometimes after an explanation dialog. onRequestPermissionsResult
 * then either continues or lists the denied names in a dialog whose buttons close this screen.
 * initPushAndNavigate picks one push service, and navigateNext opens login or the main screen
 * depending on whether a token is stored, then finishes.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.huawei.android.hms.agent.HMSAgent;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.PushUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.DataOutputStream;
import java.io.File;

public class AppStartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When another activity sits below this one in the task, the launch is handed to
        // ActivityTracker and this screen closes without running any of the checks.
        if (!isTaskRoot()) {
            ActivityTracker.onNonRootLaunch(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_app_start);

        // On a rooted device the flow stops here: confirming the dialog finishes all tracked
        // activities, and checkPermissions is never reached.
        if (isRooted()) {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.am_root)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityTracker.finishAll();
                        }
                    }).show();
            return;
        }
        checkPermissions();
    }

    private void checkPermissions() {
        // Below API 23 permissions are granted at install, so the flow goes straight to push
        // setup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.d("test","checkPermissions");
            Log.d("test","READ_PHONE_STATE : " + android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.READ_PHONE_STATE));
            Log.d("test","WRITE_EXTERNAL_STORAGE : " + android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            Log.d("test","ACCESS_FINE_LOCATION : " + android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
            Log.d("test","ACCESS_COARSE_LOCATION : " + ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION));
            // A request is needed when phone state or storage is missing, or when both location
            // permissions are missing. Example: with coarse location granted, fine denied and the
            // rest granted, the check is false and the app proceeds.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || (android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(AppStartActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                // shouldShowRequestPermissionRationale is true for a permission the user has
                // denied before without choosing not to be asked again; if any of the three is, an
                // explanation dialog comes first and its button starts the request.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AppStartActivity.this,
                        Manifest.permission.READ_PHONE_STATE)
                        || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AppStartActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AppStartActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.refuse_permission_msg)
                            .setPositiveButton(R.string.i_known_and_agree, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestStartupPermissions();
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    //申请所有期要的权限
                    requestStartupPermissions();
                }
            } else {
                initPushAndNavigate();
            }
        } else {
            initPushAndNavigate();
        }
    }

    private void requestStartupPermissions() {
        // Only fine location is requested, not coarse; code 201 is the case
        // onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(AppStartActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 201);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("test","onRequestPermissionsResult");

        // Joins the permission names, and separately the results, into one string each, used only
        // for the debug log lines.
        String a = "";
        int length =permissions.length;
        for (int i = 0; i<length; i++) {
            a = a + " " +permissions[i];
        }
        int size =grantResults.length;
        String b = "";
        for (int i = 0; i<size; i++) {
            b = b + " " +grantResults[i];
        }
        Log.d("test","permissions:"+a);
        Log.d("test","grantResults:"+b);
        switch (requestCode) {
            case 201: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionAllGranted = true;
                // A normal answer has both arrays non-empty and the same length; anything else
                // goes to the branch that lists all three permissions as denied.
                if (permissions.length > 0
                        && permissions.length == grantResults.length) {
                    String permissionDenied = "";
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // Only the three requested permissions have names; a denied permission
                            // outside them still clears permissionAllGranted but adds nothing to
                            // the list.
                            switch (permissions[i]) {
                                case Manifest.permission.READ_PHONE_STATE:
                                    permissionDenied += getString(R.string.phone_status) + "、";
                                    break;
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    permissionDenied += getString(R.string.location) + "、";
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    permissionDenied += getString(R.string.storage) + "、";
                                    break;
                            }

                            permissionAllGranted = false;
                        }
                    }

                    if (!permissionAllGranted) {
                        // If every denied entry was unnamed, the text stays empty, no dialog is
                        // shown, and this screen remains without navigating.
                        if (!TextUtils.isEmpty(permissionDenied)) {
                            // The names are joined with "、" and the trailing one is cut off.
                            // Example: phone state and storage denied gives
                            // "<phone_status>、<storage>、", shown as "<phone_status>、<storage>".
                            // Both buttons only finish this screen.
                            ConfirmDialogHelper.show(this, permissionDenied.endsWith("、") ? permissionDenied.substring(0, permissionDenied.length() - 1) : permissionDenied,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("test", "!permissionAllGranted  return");
                                            AppStartActivity.this.finish();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("test", "!permissionAllGranted  return");
                                            AppStartActivity.this.finish();
                                        }
                                    });
                        }
                    } else {
                        //初始化推送SDK并跳转
                        initPushAndNavigate();
                    }
                } else {
                    // Built with no trailing separator, so the endsWith check below never trims
                    // it; permissionAllGranted is forced false, so the dialog always shows here.
                    String permissionDenied = getString(R.string.phone_status) + "、" + getString(R.string.storage) + "、" + getString(R.string.location);
                    permissionAllGranted = false;

                    if (!permissionAllGranted) {
                        if (!TextUtils.isEmpty(permissionDenied)) {
                            ConfirmDialogHelper.show(this, permissionDenied.endsWith("、") ? permissionDenied.substring(0, permissionDenied.length() - 1) : permissionDenied,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("test", "!permissionAllGranted  return");
                                            AppStartActivity.this.finish();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("test", "!permissionAllGranted  return");
                                            AppStartActivity.this.finish();
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one push service is started: Xiaomi push when PushUtil.isXiaomi() is true, Huawei
     * HMS when isHuawei() is, and iFlytek push otherwise, each with the context from AppManager.
     */
    private void initPushAndNavigate() {
        //初始化推送功能
        if (PushUtil.isXiaomi()) {
            MiPushClient.registerPush(AppManager.getInstance().getContext(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        } else if (PushUtil.isHuawei()) {
            // HMSAgent.init takes an Application, so this cast needs AppManager's context to be
            // the Application instance or it throws ClassCastException.
            HMSAgent.init((Application)AppManager.getInstance().getContext());
        } else {
            PushManager.startWork(AppManager.getInstance().getContext(), "YOUR_IFLYTEK_PUSH_APP_ID");
        }

        // Navigation happens right after the push start calls return, without waiting for any
        // registration result.
        navigateNext();
    }

    /**
     * A null or empty token sends the user to login, and any other token to MainActivity.
     */
    private void navigateNext() {
        //未登录跳转登录界面，否则进入主界面
        if (TextUtils.isEmpty(AppManager.getInstance().getUserModel().getUser().getToken())) {
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // Finishing removes the launch screen from the back stack, so back from the next screen
        // does not return here.
        finish();
    }

    /**
     * Runs two checks in turn: it runs su and sees whether it exits with 0, then, only if starting
     * or talking to su threw, it looks for an su binary in five system directories.
     */
    public boolean isRooted() {
        Process process = null;
        DataOutputStream os = null;
        try {
            String cmd = "exit"; //su表示要获取root权限，exit表示退出
            // exec throws when no su binary can be started, which skips straight to the file scan
            // below.
            process = Runtime.getRuntime().exec("su");

            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.flush();
            // waitFor blocks the calling thread, here the UI thread running onCreate, until su
            // exits.
            int times = process.waitFor(); //int类型的返回值，返回0代表已经获取了root权限

            // A non-zero exit returns false at once and the file scan is not reached; the finally
            // block still closes the stream and destroys the process.
            return times == 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //检测系统文件
        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                // The first directory holding a file named su returns true.
                if (new File(path + "su").exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
