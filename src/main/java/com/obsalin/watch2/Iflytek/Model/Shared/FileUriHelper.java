package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands the app's own files to other apps (camera, crop, video player, installer). From Android 7
 * a file must go as a content URI of the app's FileProvider, authority
 * "&lt;package name&gt;.fileprovider", and the receiving app needs the URI grant flags on the
 * Intent.
 */
public final class FileUriHelper {
    private FileUriHelper() {
    }

    /**
     * A content URI of the FileProvider from Android 7 on, a file URI before. When the app
     * declares no provider for the file, the file URI is given as well.
     */
    public static Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + ".fileprovider";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && context.getPackageManager().resolveContentProvider(authority, 0) != null) {
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                // the file lies outside the provider's paths
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Same as getUriForFile.
     */
    public static Uri getUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /**
     * Lets the app that handles the Intent read its URIs, and write them too when writable is
     * true.
     */
    public static void grantUriPermission(Intent intent, boolean writable) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (writable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Same as grantUriPermission.
     */
    public static void setGrantFlags(Intent intent, boolean writable) {
        grantUriPermission(intent, writable);
    }

    /**
     * Same as grantUriPermission.
     */
    public static void setReadPermission(Intent intent, boolean writable) {
        grantUriPermission(intent, writable);
    }

    /**
     * Same as grantUriPermission.
     */
    public static void setUriPermission(Intent intent, boolean writable) {
        grantUriPermission(intent, writable);
    }

    /**
     * Same as grantUriPermission.
     */
    public static void setUriPermissionFlags(Intent intent, boolean writable) {
        grantUriPermission(intent, writable);
    }

    /**
     * Same as grantUriPermission.
     */
    public static void applyUriPermission(Intent intent, boolean writable) {
        grantUriPermission(intent, writable);
    }
}
