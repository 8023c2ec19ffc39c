/*
 * Posts and removes the incoming-call notification, which opens VideoChatActivity when tapped.
 * setCallerName must be called first, because it fetches the NotificationManager; until then,
 * setNotificationVisible does nothing.
 */
package com.obsalin.watch2.Iflytek.UI.VideoChat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obsalin.watch2.Iflytek.Common.Helper.ChannelHelper;
import com.obsalin.watch2.Iflytek.R;

/**
 * Shows a single notification with id 111. It is rebuilt after each setCallerName call and
 * reused until then, so its text shows the latest caller name.
 */
public class VideoChatNotifier {

    private NotificationManager notificationManager;
    private Context context;
    private Notification notification;
    private String callerName;

    public VideoChatNotifier(Context context) {
        this.context = context;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
        // Clearing the cached notification forces the next visible call to rebuild it with the new
        // name.
        notification = null;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void buildNotification() {
        // It is built lazily and kept, so repeated show calls reuse the same Notification object.
        if (notification == null) {
            Intent intent = new Intent();
            intent.setClass(context, VideoChatActivity.class);
            // SINGLE_TOP reuses an activity already on top instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT);  // 多次通知只更新

            String contentText = context.getString(R.string.video_chat_call_from, callerName);
            notification = createNotification(
                    pendingIntent,
                    context.getString(R.string.app_name_alias),
                    contentText,
                    contentText,
                    R.drawable.ic_logo_24, true, true);
        }
    }

    private Notification createNotification(PendingIntent pendingIntent, String contentTitle, String contentText, String tickerText, int smallIcon, boolean sound, boolean vibrate) {
        // The channel id comes from ChannelHelper, so the notification posts on that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelHelper.getChannelId(context));
        builder.setContentTitle(contentTitle).setContentText(contentText).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(tickerText).setSmallIcon(smallIcon);

        // Lights are always on. With both flags true, as buildNotification passes, the defaults
        // are LIGHTS | VIBRATE | SOUND.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (sound) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);

        return builder.build();
    }

    public void setNotificationVisible(boolean visible) {
        if (notificationManager != null) {
            if (visible) {
                buildNotification();
                notificationManager.notify(111, notification);
            } else {
                notificationManager.cancel(111);
            }
        }
    }

}
