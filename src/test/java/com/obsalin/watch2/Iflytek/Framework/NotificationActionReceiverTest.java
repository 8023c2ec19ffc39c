/*
 * Checks how NotificationActionReceiver turns the push JSON carried by a tapped notification's
 * broadcast into the Intent that starts MainActivity. The tap helper calls onReceive directly and
 * returns the activity start it caused. The test then reads the notification type and the watch or
 * group id from each result, and checks that unroutable or malformed content yields a plain start.
 */
package com.obsalin.watch2.Iflytek.Framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    /** Delivers a tapped notification as PushMessageHandler's PendingIntent carries it. */
    private static Intent tap(String pushJson) {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(app, NotificationActionReceiver.class);
        broadcast.putExtra("content", pushJson);
        // onReceive is called directly rather than through a sent broadcast, so the start it
        // causes is recorded at once.
        new NotificationActionReceiver().onReceive(app, broadcast);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver has no Activity to start from, so the start has to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void pushJsonBecomesMainActivityIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getReceiverInfo throws when the receiver is not declared in the manifest, so this line
        // checks the declaration.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, NotificationActionReceiver.class), 0));

        Intent notify = tap("{\"userid\":\"u1001\",\"cmd\":\"notify\",\"watchid\":\"w2001\",\"alertTitle\":\"Tom\",\"alert\":\"SOS\"}");
        assertEquals("INTENT_VALUE_NOTIFICATION_NOTIFY", notify.getStringExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertEquals("w2001", notify.getStringExtra("INTENT_KEY_WATCH_ID"));

        Intent msg = tap("{\"cmd\":\"msg\",\"type\":1,\"groupid\":\"g42\",\"alertTitle\":\"Tom\",\"alert\":\"Hi\"}");
        assertEquals("INTENT_VALUE_NOTIFICATION_MSG", msg.getStringExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertEquals("g42", msg.getStringExtra("INTENT_KEY_GROUP_ID"));

        // growth_plan pushes split by optype: 1 becomes a reward-apply notification and 7 a task
        // confirmation, both carrying the watch id.
        Intent reward = tap("{\"cmd\":\"growth_plan\",\"optype\":1,\"watchid\":\"w2002\"}");
        assertEquals("INTENT_VALUE_NOTIFICATION_REWARD_APPLY", reward.getStringExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertEquals("w2002", reward.getStringExtra("INTENT_KEY_WATCH_ID"));

        Intent task = tap("{\"cmd\":\"growth_plan\",\"optype\":7,\"watchid\":\"w2001\"}");
        assertEquals("INTENT_VALUE_NOTIFICATION_CONFIRM_TASK", task.getStringExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertEquals("w2001", task.getStringExtra("INTENT_KEY_WATCH_ID"));

        // a push that routes nowhere (or is not JSON) just opens the app
        assertFalse(tap("{\"cmd\":\"kicked\"}").hasExtra("INTENT_KEY_NOTIFICATION_TYPE"));
        assertFalse(tap("not json").hasExtra("INTENT_KEY_NOTIFICATION_TYPE"));
    }
}
