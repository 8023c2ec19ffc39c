/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry serves. QQ is not
 * installed where this runs: isQQInstalled answers false, and a share asked for anyway ends in
 * the listener's onError, as the SDK answers without QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static synchronized Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, context.getApplicationContext());
    }

    /** True only when the QQ app is installed on the phone. */
    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the share to QQ; without QQ the listener hears onError. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(-6, "QQ is not installed", appId));
            return;
        }
        listener.onComplete(params);
    }
}
