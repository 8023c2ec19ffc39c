// Stand-in for the Xiaomi push SDK (not served by any registry): registration with the push
// service. It delivers nothing by itself; it keeps the registration it is given.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    private static Context context;
    private static String appId;
    private static String appKey;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.context = context;
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
    }
}
