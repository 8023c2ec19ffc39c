package com.obsalin.watch2.Iflytek.Common.Helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obsalin.watch2.Iflytek.R;

/**
 * Notification channels: the default one, chat messages and notices. From Android 8 a channel
 * must exist before a notification is posted to it, so each getter creates its channel first.
 */
public class ChannelHelper {

    public static String getChannelId(Context context) {
        return channel(context, "default", R.string.channel_default);
    }

    public static String getChatChannelId(Context context) {
        return channel(context, "chat", R.string.channel_chat);
    }

    public static String getNoticeChannelId(Context context) {
        return channel(context, "notice", R.string.channel_notice);
    }

    private static String channel(Context context, String id, int nameResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(nameResId),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return id;
    }
}
