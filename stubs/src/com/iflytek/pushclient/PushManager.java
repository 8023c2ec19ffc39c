// Stand-in for the iFlytek push SDK (not served by any registry): starting the push service and
// its heartbeat settings. It delivers nothing by itself; it keeps the settings it is given.
package com.iflytek.pushclient;

import android.content.Context;

public final class PushManager {

    private static Context context;
    private static String appId;
    private static int heartRate;
    private static int heartRateSecondArg;
    private static int heartbeatRetryTime;
    private static boolean defaultHeartBeat;

    private PushManager() {
    }

    public static void startWork(Context context, String appId) {
        PushManager.context = context;
        PushManager.appId = appId;
    }

    /** The app passes the interval in milliseconds and a second number, both kept as given. */
    public static void setHeartRate(int heartRate, int secondArg, Context context) {
        PushManager.heartRate = heartRate;
        PushManager.heartRateSecondArg = secondArg;
        if (context != null) {
            PushManager.context = context;
        }
    }

    public static void setHeartbeatRetryTime(int retryTime) {
        PushManager.heartbeatRetryTime = retryTime;
    }

    public static void setDefaultHeartBeat(boolean defaultHeartBeat) {
        PushManager.defaultHeartBeat = defaultHeartBeat;
    }
}
