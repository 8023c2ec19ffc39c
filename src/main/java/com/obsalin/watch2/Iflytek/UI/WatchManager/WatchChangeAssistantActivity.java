/*
 * Shows the watch-change assistant in one of two modes, picked by the
 * "INTENT_KEY_WATCH_CHANGE_TYPE" extra. In mode 0 it describes the current watch and, for an
 * admin, the button checks the camera permission and opens the QR scanner. In any other mode it
 * reads a bind code and a WatchBackupInfo from the intent, and the button sends a change request;
 * when that request returns 10000 it sends a data-transfer request, and both failure and transfer
 * completion open WatchChangeResultActivity with the result code. Non-admins see the admin's name
 * and masked phone, fetched in the background, and a dimmed, disabled button. The busy flag, set
 * only while the transfer runs, blocks the back button.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.OurRequestListener;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchAdminInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBackupInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Permission.PermissionHelper;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;

public class WatchChangeAssistantActivity extends BaseActivity {
    private TextView adminText;
    private Button actionButton;
    private LoadingDialog loadingDialog;
    /**
     * Set only in the non-zero mode; passed to both server requests and forwarded to the result
     * screen as the watch id.
     */
    private String bindCode;
    /**
     * Read from the intent only in the non-zero mode; the change and transfer requests dereference
     * it, so they can only run in that mode.
     */
    private WatchBackupInfo backupInfo;
    /**
     * True from the moment the transfer request reports Getting until it finishes; onBackPressed
     * refuses to leave while it is set.
     */
    private boolean busy = false;
    /**
     * Chooses between the "confirm" and "request" button labels, both at start-up and when the
     * button is restored after the transfer.
     */
    private boolean confirmAgain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_change_assistant_activity);
        TextView infoText = findViewById(R.id.tvInfo);
        adminText = findViewById(R.id.tvAdmin);
        actionButton = findViewById(R.id.btnAction);

        // A missing extra defaults to 0, so any launch without it opens the scan-QR mode.
        int type = getIntent().getIntExtra("INTENT_KEY_WATCH_CHANGE_TYPE", 0);
        if (type == 0) {
            setTitleRes(R.string.watch_change_assistant_title_change);
            actionButton.setText(R.string.description_scan_qr);
            WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
            String typeString = watchInfo.getProductType();
            // The skin model's display name replaces the raw product type only when it is
            // non-empty.
            String viewTypeName = AppManager.getInstance().getWatchSkinModel().getProductTypeName(this, typeString);
            if (!TextUtils.isEmpty(viewTypeName)) {
                typeString = viewTypeName;
            }
            infoText.setText(getString(R.string.watch_change_assistant_info_change, watchInfo.getName(),
                    typeString));
            // Only an admin gets a click listener here; for a non-admin the button never gets a
            // listener in this mode.
            if (watchInfo.isAdmin()) {
                adminText.setVisibility(View.GONE);
                actionButton.setAlpha(1f);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkCameraAndScan();
                    }
                });
            } else {
                adminText.setVisibility(View.VISIBLE);
                // The request is sent first, then showAdminInfo fills the label at once from
                // whatever admin info the shared model already holds; the listener redraws it when
                // the server replies.
                loadAdminInfo(watchInfo.getId());
                showAdminInfo(watchInfo.getId());
                actionButton.setAlpha(0.4f);
                actionButton.setClickable(false);
            }
        } else {
            bindCode = getIntent().getStringExtra("INTENT_KEY_BIND_CODE");
            backupInfo = (WatchBackupInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_BACKUP_INFO");
            setTitleRes(R.string.request_watch_change);
            confirmAgain = getIntent().getBooleanExtra("INTENT_KEY_IS_CONFIRM_AGAIN", false);
            if (confirmAgain) {
                actionButton.setText(R.string.watch_change_confirm);
            } else {
                actionButton.setText(R.string.request_watch_change);
            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChangeRequest();
                }
            });
            // A backup for the currently bound watch uses the change or request wording and may
            // need admin rights; otherwise the "add" wording is shown and the button is always
            // enabled.
            if (backupInfo.isCurrentBind()) {
                if (confirmAgain) {
                    infoText.setText(getString(R.string.watch_change_assistant_info_change, backupInfo.getNickName(), backupInfo.getProductType()));
                } else {
                    infoText.setText(getString(R.string.watch_change_assistant_info_request, backupInfo.getNickName(), backupInfo.getProductType()));
                }
                if (backupInfo.isAdmin()) {
                    adminText.setVisibility(View.GONE);
                    actionButton.setAlpha(1f);
                } else {
                    adminText.setVisibility(View.VISIBLE);
                    loadAdminInfo(backupInfo.getWatchId());
                    showAdminInfo(backupInfo.getWatchId());
                    actionButton.setAlpha(0.4f);
                    // This must come after setOnClickListener above, because setting a click
                    // listener makes an Android view clickable again.
                    actionButton.setClickable(false);
                }
            } else {
                infoText.setText(getString(R.string.watch_change_assistant_info_add, backupInfo.getNickName()));
                adminText.setVisibility(View.GONE);
                actionButton.setAlpha(1f);
            }
        }
    }

    private void checkCameraAndScan() {
        // Runtime permissions exist from API 23; on older versions the camera permission is
        // granted at install time, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            } else {
                requestCameraPermission();
            }
        } else {
            openScanner();
        }
    }

    private void openScanner() {
        Intent intent = new Intent(WatchChangeAssistantActivity.this, CaptureActivity.class);
        intent.putExtra("INTENT_KEY_SCAN_TYPE", 0);
        startActivity(intent);
    }

    public void requestCameraPermission() {
        // Request code 207 must match the check in onRequestPermissionsResult.
        PermissionHelper.requestPermission(this, new String[]{
                Manifest.permission.CAMERA,

        }, 207, R.string.open_camera_permission_tip);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 207) {
            // Only the first result is checked, since only the camera permission is requested; an
            // empty array (a cancelled request) counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            } else {
                // Both dialog buttons only log, so a denial leaves the user on this screen.
                PermissionHelper.showPermissionDeniedDialog(this, getString(R.string.permission_open), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless the admin label is visible, so calls made while it is hidden cannot
     * overwrite it.
     */
    private void showAdminInfo(String watchId) {
        if (adminText.getVisibility() == View.VISIBLE) {
            WatchAdminInfo adminInfo = AppManager.getInstance().getSharedModel().getAdminInfo(watchId);
            String adminName = "";
            // The name and phone are shown only if both are non-empty; otherwise the label is
            // filled with an empty admin string.
            if ((adminInfo != null) && !TextUtils.isEmpty(adminInfo.getUserName()) && !TextUtils.isEmpty(adminInfo.getPhone())) {
                adminName += adminInfo.getUserName();
                String phone = adminInfo.getPhone();
                // Any prefix up to the first dash is dropped, e.g. "86-13812345678" becomes
                // "13812345678".
                if (phone.contains("-")) {
                    phone = phone.substring(phone.indexOf("-") + 1);
                }
                // Mask the middle digits of longer phone numbers
                if (phone.length() > 7) {
                    // For that 11-digit number this gives "(138****5678)"; numbers of 7 characters
                    // or fewer are shown unmasked and without parentheses.
                    phone = "(" + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) + ")";
                }
                adminName += phone;
            }
            adminText.setText(getString(R.string.watch_admin_info, adminName));
        }
    }

    private void loadAdminInfo(final String watchId) {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new OurRequestListener() {
            @Override
            public void onRequestStateChanged() {
                // Intermediate Getting updates are ignored; only a finished request is acted on.
                if (request.requestState == OurRequest.ResRequestState.Getting)
                    return;
                if (request.isFinished()) {
                    // A result of 10000 redraws the label from the now-updated shared model; any
                    // other code only shows a failure toast.
                    if (request.resultCode == 10000) {
                        showAdminInfo(watchId);
                    } else {
                        ErrorToast.showFailure(WatchChangeAssistantActivity.this, R.string.operation_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getSharedModel().requestAdminInfo(request, watchId);
    }

    private void startChangeRequest() {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new OurRequestListener() {
            @Override
            public void onRequestStateChanged() {
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    // The existing dialog is passed in so the helper can reuse it, and the
                    // returned one is stored for dismissal below.
                    loadingDialog = LoadingDialogHelper.showLoading(WatchChangeAssistantActivity.this, loadingDialog);
                    return;
                }
                if (request.isFinished()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 chains straight into the data-transfer request; any other code goes to
                    // the result screen, which maps it to a message.
                    if (request.resultCode == 10000) {
                        startConfirmRequest();
                    } else {
                        Intent intent = new Intent(WatchChangeAssistantActivity.this, WatchChangeResultActivity.class);
                        intent.putExtra("INTENT_KEY_RESULT_CODE", request.resultCode);
                        startActivity(intent);
                    }
                }
            }
        });
        // 2 for a backup of the currently bound watch, otherwise 1; the transfer request uses the
        // same mapping.
        int type = backupInfo.isCurrentBind() ? 2 : 1;
        AppManager.getInstance().getWatchManagerModel().requestWatchChange(request, backupInfo.getWatchId(), bindCode, type);
    }

    /**
     * The button is dimmed, disabled and relabelled while the transfer runs, then restored; the
     * result screen always opens once the request finishes, whatever the code.
     */
    private void startConfirmRequest() {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new OurRequestListener() {
            @Override
            public void onRequestStateChanged() {
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    actionButton.setAlpha(0.4f);
                    actionButton.setClickable(false);
                    actionButton.setText(R.string.transferring_data);
                    busy = true;
                    return;
                }
                if (request.isFinished()) {
                    actionButton.setAlpha(1f);
                    actionButton.setClickable(true);
                    if (confirmAgain) {
                        actionButton.setText(R.string.watch_change_confirm);
                    } else {
                        actionButton.setText(R.string.request_watch_change);
                    }
                    busy = false;
                    Intent intent = new Intent(WatchChangeAssistantActivity.this, WatchChangeResultActivity.class);
                    intent.putExtra("INTENT_KEY_RESULT_CODE", request.resultCode);
                    // The bind code is sent as the watch id; on success the result screen makes
                    // the watch with this id current if it appears in the refreshed list.
                    intent.putExtra("INTENT_KEY_WATCH_ID", bindCode);
                    startActivity(intent);
                }
            }
        });
        int type = backupInfo.isCurrentBind() ? 2 : 1;
        AppManager.getInstance().getWatchManagerModel().requestWatchDataTransfer(request, backupInfo.getWatchId(), bindCode, type);
    }

    @Override
    public void onBackPressed() {
        // Blocks leaving mid-transfer with a toast; once busy is cleared, back works normally.
        if (busy) {
            Toast.makeText(this, R.string.please_wait_a_moment, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }
}
