package com.obsalin.watch2.Iflytek.Utility.Tips;

import android.app.Activity;

import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomToast;

/**
 * Toast versions of ErrorDialogHelper's messages, shown with CustomToast. A toast has no title
 * line, so the title ids the callers pass are not shown. Nothing shows for a null or finishing
 * activity.
 */
public class ErrorToast {

    public static void show(Activity activity, int messageResId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CustomToast.create(activity, messageResId).show();
    }

    // Same as showError
    public static void show(Activity activity, int titleId, int errorCode) {
        showError(activity, titleId, errorCode);
    }

    /**
     * The text for the code with the code after it in brackets, as ErrorDialogHelper writes it.
     */
    public static void showError(Activity activity, int titleId, int errorCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String message = ErrorMessages.getErrorMessage(activity, errorCode)
                + String.format("[%1$s]", String.valueOf(errorCode));
        CustomToast.create(activity, message).show();
    }

    // Same as showError
    public static void showFailure(Activity activity, int titleId, int errorCode) {
        showError(activity, titleId, errorCode);
    }

    // Same as show(Activity, int)
    public static void showToast(Activity activity, int messageResId) {
        show(activity, messageResId);
    }
}
