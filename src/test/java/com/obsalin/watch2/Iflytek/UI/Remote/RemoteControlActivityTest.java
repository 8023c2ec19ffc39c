/*
 * Checks the remote-control hub under Robolectric. The hub is opened from the home screen's
 * function list. It shows both command rows, and its recording badge follows the unread count that
 * the app's remote model keeps for watch w2001. setUp starts the app with a local server, logs in
 * and marks the app as in the foreground, and tearDown stops that server. Recording results arrive
 * through pushTape, which hands a pass-through message to the push receiver and drains the main
 * looper, so badge changes can be asserted right after each call.
 */
package com.obsalin.watch2.Iflytek.UI.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.MiPushReceiver;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Album.AlbumDetailActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {
    /**
     * Returned by AppHarness.startApp and kept only so tearDown can stop it after each test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Marks the app as already in the foreground, so activities built in these tests start as
        // if reached from inside the app.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The watch reports the end of a remote recording, as MiPush hands it to the app. */
    private static void pushTape(int result) {
        // The receiver is called directly with the application context, as the push library would
        // call it.
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Xiaomi");
        // The JSON names watch w2001, and the unread count is later read for that same id, so the
        // two must match for the badge to react.
        new MiPushReceiver().onReceivePassThroughMessage(app, new MiPushMessage("mi-tape",
                "{\"cmd\":\"tape\",\"watchid\":\"w2001\",\"prid\":\"p1\",\"result\":" + result + "}"));
        // Draining the main looper runs whatever the receiver posted, so the caller can check the
        // badge straight after pushTape returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the intent the home screen starts when its remote_ctrl entry is tapped, and fails
     * the test if nothing was started.
     */
    private static Intent openFromHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<FunctionInfo> functions = new ArrayList<>();
        // The function lists fill only after the home screen loads, so both lists are re-read on
        // every poll until remote_ctrl appears; clearing first keeps copies from earlier polls
        // out.
        AppHarness.idleUntil(() -> {
            functions.clear();
            functions.addAll(main.getHomeFunctions());
            functions.addAll(main.getMineFunctions());
            return functions.stream().anyMatch(f -> "remote_ctrl".equals(f.getKey()));
        });
        // get() cannot fail here, because the wait above ends only once an entry with this key is
        // present.
        FunctionInfo remote = functions.stream().filter(f -> "remote_ctrl".equals(f.getKey())).findFirst().get();
        // The listener is bound and clicked the way a tap on the entry would trigger it.
        main.bindFunctionListener(remote).getListener().onClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void hubFromHomeOffersBothCommandsAndCountsUnreadRecordings() throws Exception {
        Intent started = openFromHome();
        // the seeded W1 watch has both the remote camera and the remote recorder
        assertEquals(RemoteControlActivity.class.getName(), started.getComponent().getClassName());
        // The controller is kept so the hub can be paused and resumed around the record screen
        // later in the test.
        ActivityController<RemoteControlActivity> controller = Robolectric.buildActivity(RemoteControlActivity.class, started).setup();
        RemoteControlActivity hub = controller.get();
        View recordBadge = hub.findViewById(R.id.record_badge);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_remote_shoot).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_remote_record).getVisibility());
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.shoot_badge).getVisibility());
        assertEquals(View.INVISIBLE, recordBadge.getVisibility());

        // a failed recording brings nothing new; a finished one is unread
        pushTape(10023);
        assertEquals(View.INVISIBLE, recordBadge.getVisibility());
        pushTape(10000);
        assertEquals(View.VISIBLE, recordBadge.getVisibility());
        // The badge is backed by this count of voice resources for w2001: one finished push gives
        // 1, and the failed one before it added nothing.
        assertEquals(1, AppManager.getInstance().getRemoteModel().getUnreadCount("w2001", RemoteResInfo.REMOTE_RES_TYPE_REMOTE_VOICE));

        // the shoot row opens the remote camera's album
        hub.findViewById(R.id.ll_remote_shoot).performClick();
        // The next started intent is read and consumed, so the later read returns only the record
        // screen's intent.
        Intent album = shadowOf(hub).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(RemoteResInfo.RemoteResCategory.REMOTE_CAMERA, album.getSerializableExtra("INTENT_KEY_REMOTE_RES_CATEGORY"));

        // the record row opens the recordings; seeing them clears the badge on return
        hub.findViewById(R.id.ll_remote_record).performClick();
        Intent records = shadowOf(hub).getNextStartedActivity();
        assertEquals(RemoteRecordActivity.class.getName(), records.getComponent().getClassName());
        // The hub is paused before the record screen opens, in the order a real navigation has, so
        // the badge is next checked after onResume.
        controller.pause();
        Robolectric.buildActivity(RemoteRecordActivity.class, records).setup();
        // Opening the record screen marks its recordings read; the count can drop only after the
        // list has loaded, so it is polled until it reaches 0.
        AppHarness.idleUntil(() -> AppManager.getInstance().getRemoteModel().getUnreadCount("w2001",
                RemoteResInfo.REMOTE_RES_TYPE_REMOTE_VOICE) == 0);
        // Resuming the hub is what the final badge check depends on, since the count went to 0
        // while the hub was paused.
        controller.resume();
        assertEquals(View.INVISIBLE, recordBadge.getVisibility());
    }
}
