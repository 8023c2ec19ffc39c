package com.obsalin.watch2.Iflytek.Common.Helper;

import android.os.Build;

/**
 * Picks exactly one push service from the phone maker: MiPush on Xiaomi, then Huawei push (HMS) on
 * Huawei, otherwise the fallback push.
 */
public class PushUtil {

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiPush() {
        return isXiaomi();
    }

    public static boolean isHuaweiPush() {
        return !isMiPush() && isHuawei();
    }

    public static boolean isHmsEnabled() {
        return isHuaweiPush();
    }
}
