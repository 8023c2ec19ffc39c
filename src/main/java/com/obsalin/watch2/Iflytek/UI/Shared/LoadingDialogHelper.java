/*
 * Static helpers that show and hide a LoadingDialog while letting the caller keep a single
 * instance. showLoading builds a non-cancelable dialog only when none is passed and shows it only
 * if the activity is non-null and not finishing. It returns the dialog for later reuse.
 * dismissLoading dismisses only a non-null dialog that is currently showing.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;

public class LoadingDialogHelper {

    public static LoadingDialog showLoading(Activity context, LoadingDialog loadingDialog) {
        return showLoading(context, loadingDialog, null, null);
    }

    public static LoadingDialog showLoading(Activity context, LoadingDialog loadingDialog, int[] frames, String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context, frames, message);
            loadingDialog.setCancelable(false);
        }
        if (context == null || context.isFinishing()) {
        } else {
            loadingDialog.show();
        }
        return loadingDialog;
    }

    public static void dismissLoading(LoadingDialog loadingDialog) {
        if (loadingDialog == null) {
            return;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
