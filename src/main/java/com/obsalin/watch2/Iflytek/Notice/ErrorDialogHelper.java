package com.obsalin.watch2.Iflytek.Notice;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;

public class ErrorDialogHelper {

    public static void showErrorResId(final Activity activity, int messageResId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new CommonDialog.AlertDialogBuilder(activity).setTitle(R.string.hint)
                .setMessageRes(messageResId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // Same as showErrorResId
    public static void showError(final Activity activity, int messageResId) {
        showErrorResId(activity, messageResId);
    }

    public static void showErrorText(final Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new CommonDialog.AlertDialogBuilder(activity).setTitle(R.string.hint)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public static void showCancelableDialog(Activity activity, int titleId, int messageResId, int positiveButtonResId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new CommonDialog.AlertDialogBuilder(activity).setTitle(titleId)
                .setMessageRes(messageResId)
                .setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    public static void showErrorIfHandled(final Activity activity, int titleId, final int errorCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (errorCode == 10002 || errorCode == 10009) {
            showServerError(activity, titleId, errorCode, -1, null);
        }
    }

    public static void showErrorCode(final Activity activity, int titleId, final int errorCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        showServerError(activity, titleId, errorCode, -1, null);
    }

    // Same as showErrorCode
    public static void showError(final Activity activity, int titleId, final int errorCode) {
        showErrorCode(activity, titleId, errorCode);
    }

    // Same as showErrorCode
    public static void showErrorWithCode(final Activity activity, int titleId, final int errorCode) {
        showErrorCode(activity, titleId, errorCode);
    }

    public static void showErrorCodeWithAction(final Activity activity, int titleId, final int errorCode, int actionResId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        showServerError(activity, titleId, errorCode, actionResId, null);
    }

    // Same as showErrorCodeWithAction
    public static void showErrorWithExtra(final Activity activity, int titleId, final int errorCode, int actionResId) {
        showErrorCodeWithAction(activity, titleId, errorCode, actionResId);
    }

    public static void showServerError(final Activity activity, int titleId, final int errorCode, int actionResId, final DialogInterface.OnClickListener onClickListener) {
        BaseActivity baseActivity = null;
        if (activity instanceof BaseActivity) {
            baseActivity = (BaseActivity) activity;
        }

        if (activity == null || activity.isFinishing() || baseActivity == null || baseActivity.isDialogShowing(errorCode)) {
            return;
        }

        String message;
        if (errorCode == 10023 && actionResId != -1) {
            message = ErrorMessages.getServerErrorMessage(activity, actionResId) + String.format("[%1$s]", String.valueOf(errorCode));
        } else {
            message = ErrorMessages.getErrorMessage(activity, errorCode) + String.format("[%1$s]", String.valueOf(errorCode));
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity).setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, which);
                        }

                        dialog.dismiss();

                        // 10002 logs out and returns to login; 10009 reloads data and returns home
                        if (errorCode == 10002) {
                            AppManager.getInstance().getUserModel().clearSession();
                            ActivityTracker.finishAll();
                            Intent intent = new Intent(activity, UserLoginActivity.class);
                            activity.startActivity(intent);

                        } else if (errorCode == 10009) {
                            fetchUserInfo();
                            refreshDevice();
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                });

        if (errorCode == 11
                || errorCode == 10001
                || errorCode == 10003) {
            builder.setNegativeButton(activity.getString(R.string.phone_service), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000-000-000"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
        }

        baseActivity.putDialog(errorCode, builder.show());
    }

    private static void fetchUserInfo() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                request.isDone();
            }
        });
        AppManager.getInstance().getWatchManagerModel().submit(request);
    }

    private static void fetchDeviceInfo() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                request.isDone();
            }
        });
        AppManager.getInstance().getChatModel().submit(request);
    }

    static void refreshDevice() {
        fetchDeviceInfo();
    }
}
