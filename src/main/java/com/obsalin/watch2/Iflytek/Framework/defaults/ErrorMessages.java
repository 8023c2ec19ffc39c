package com.obsalin.watch2.Iflytek.Framework.defaults;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

/**
 * Turns a result code into the text shown to the user. The codes below 100 are set on the phone
 * (Model.result.ResultCodeMapper and the geocoder); the 5-digit ones come from the server.
 */
public class ErrorMessages {

    public static String getErrorMessage(Context context, int code) {
        int resId;
        switch (code) {
            case 11:
            case 10001:
            case 10003:
                // ErrorDialogHelper adds a "phone service" button for these
                resId = R.string.error_call_service;
                break;
            case 12:
                resId = R.string.error_network;
                break;
            case 13:
                resId = R.string.error_data_format;
                break;
            case 14:
                resId = R.string.error_timeout;
                break;
            case 15:
                resId = R.string.error_no_result;
                break;
            case 16:
            case 17:
                resId = R.string.error_geocode;
                break;
            case 20:
                resId = R.string.error_server;
                break;
            case 21:
                resId = R.string.error_http;
                break;
            case 22:
                resId = R.string.error_cancelled;
                break;
            case 10002:
                resId = R.string.error_login_expired;
                break;
            case 10009:
                resId = R.string.error_data_changed;
                break;
            case 10023:
                resId = R.string.error_watch_failed;
                break;
            default:
                resId = R.string.error_unknown;
                break;
        }

        return context.getString(resId);
    }

    // Same as getErrorMessage
    public static String getMessage(Context context, int code) {
        return getErrorMessage(context, code);
    }

    /**
     * Text for code 10023, when the watch could not carry out a command; extraCode is the watch's
     * own reason.
     */
    public static String getServerErrorMessage(Context context, int extraCode) {
        return context.getString(R.string.error_watch_failed_extra, extraCode);
    }
}
