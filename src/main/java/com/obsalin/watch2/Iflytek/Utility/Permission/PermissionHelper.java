package com.obsalin.watch2.Iflytek.Utility.Permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;

/**
 * Runtime permissions: the request with its reason shown, and the dialog after a denial.
 */
public class PermissionHelper {

    public static void requestPermission(Activity activity, String[] permissions, int requestCode, int tipResId) {
        Toast.makeText(activity, tipResId, Toast.LENGTH_SHORT).show();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The permission-denied dialog every screen shows (ConfirmDialogHelper's).
     */
    public static void showPermissionDeniedDialog(Activity activity, String message,
                                                  View.OnClickListener cancelListener,
                                                  View.OnClickListener confirmListener) {
        ConfirmDialogHelper.show(activity, message, cancelListener, confirmListener);
    }
}
