package com.obsalin.watch2.Iflytek.Utility.Permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.R;

/**
 * Runtime permissions: the request with its reason shown, and the dialog after a denial.
 */
public class PermissionHelper {

    public static void requestPermission(Activity activity, String[] permissions, int requestCode, int tipResId) {
        Toast.makeText(activity, tipResId, Toast.LENGTH_SHORT).show();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The message with a confirm and a cancel button; each runs its listener (with a null view).
     */
    public static void showPermissionDeniedDialog(Activity activity, String message,
                                                  final View.OnClickListener confirmListener,
                                                  final View.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onClick(null);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelListener.onClick(null);
                    }
                })
                .show();
    }
}
