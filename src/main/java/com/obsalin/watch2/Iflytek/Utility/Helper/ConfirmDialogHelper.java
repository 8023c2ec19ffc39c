package com.obsalin.watch2.Iflytek.Utility.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

/**
 * The permission-denied dialog: the message, a cancel button and a button that opens the app's
 * system settings page. The show methods are the same dialog under several names.
 */
public class ConfirmDialogHelper {

    /**
     * Either listener may be null. The dialog's buttons are not Views of the caller, so the
     * listeners are called with a null View.
     */
    public static void show(final Activity activity, String message, final View.OnClickListener cancelListener,
                            final View.OnClickListener confirmListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new CommonDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onClick(null);
                        }
                    }
                })
                .setPositiveButton(R.string.goto_setting_page, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings(activity);
                        if (confirmListener != null) {
                            confirmListener.onClick(null);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static void showConfirm(Activity activity, String message, View.OnClickListener cancelListener,
                                   View.OnClickListener confirmListener) {
        show(activity, message, cancelListener, confirmListener);
    }

    public static void showConfirmDialog(Activity activity, String message, View.OnClickListener cancelListener,
                                         View.OnClickListener confirmListener) {
        show(activity, message, cancelListener, confirmListener);
    }

    public static void showPermissionDialog(Activity activity, String message, View.OnClickListener cancelListener,
                                            View.OnClickListener confirmListener) {
        show(activity, message, cancelListener, confirmListener);
    }

    /**
     * Opens the system settings page of this app, or the general settings page when there is none.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
