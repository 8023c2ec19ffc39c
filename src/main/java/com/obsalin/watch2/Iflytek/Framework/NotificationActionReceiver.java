package com.obsalin.watch2.Iflytek.Framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

/**
 * Receives the tap on a push notification (PushMessageHandler's PendingIntent, extra "content" =
 * the push JSON) and opens MainActivity with the notification type, which routes it to its screen.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        JSONObject contentObject = null;
        try {
            contentObject = JSON.parseObject(intent.getStringExtra("content"));
        } catch (Exception err) {
            // not JSON: the app is opened without a route
        }
        if (contentObject != null) {
            String cmd = contentObject.getString("cmd");
            String watchId = contentObject.getString("watchid");
            if ("msg".equals(cmd)) {
                mainIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_MSG");
                mainIntent.putExtra("INTENT_KEY_GROUP_ID", contentObject.getString("groupid"));
            } else if ("notify".equals(cmd) || "bind".equals(cmd)) {
                mainIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_NOTIFY");
                mainIntent.putExtra("INTENT_KEY_WATCH_ID", watchId);
            } else if ("growth_plan".equals(cmd)) {
                // optype 1: the child applied for a reward; 7: a task waits for confirmation
                int optype = contentObject.getIntValue("optype");
                if (optype == 1) {
                    mainIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_REWARD_APPLY");
                    mainIntent.putExtra("INTENT_KEY_WATCH_ID", watchId);
                } else if (optype == 7) {
                    mainIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_CONFIRM_TASK");
                    mainIntent.putExtra("INTENT_KEY_WATCH_ID", watchId);
                }
            }
        }
        context.startActivity(mainIntent);
    }
}
