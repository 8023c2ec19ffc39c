/*
 * Drives the remote shutdown function from the main screen against the app's local test server,
 * and checks the watch's online state both in the app model and on the server. Each test starts
 * the app, logs in and marks it as front stage, and the server is stopped afterwards. Dialogs are
 * answered through WatchConfigTests, which waits for a dialog showing the given text. The confirm
 * dialog must be answered before the result dialog appears.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Remote shutdown from the main screen's function: asked first, then the watch goes off. */
@RunWith(RobolectricTestRunner.class)
public class RemoteShutdownTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends a fresh watch-list request and waits for it, so the answer comes from the server's
     * current state rather than from the model's cached watch.
     */
    private static boolean serverSaysOnline(String watchId) throws InterruptedException {
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
        AppHarness.idleUntil(request::isDone);
        return AppManager.getInstance().getWatchManagerModel().getWatch(watchId).isOnline();
    }

    @Test
    public void confirmedShutdownTurnsTheWatchOff() throws Exception {
        // The function opens dialogs instead of starting an activity, so no intent is expected.
        assertNull(WatchConfigTests.runMainFunction("remote_shutdown"));
        WatchConfigTests.clickDialogButton("Shut down");
        WatchConfigTests.clickDialogButton("OK");
        // Checked twice: first the model the app updated, then the server through a new list
        // request.
        assertFalse(AppManager.getInstance().getWatchManagerModel().getWatch("w2001").isOnline());
        assertFalse(serverSaysOnline("w2001"));
    }

    @Test
    public void cancelledShutdownSendsNothing() throws Exception {
        WatchConfigTests.runMainFunction("remote_shutdown");
        WatchConfigTests.clickDialogButton("Cancel");
        assertTrue(serverSaysOnline("w2001"));
    }

    @Test
    public void offlineWatchCannotBeShutDown() throws Exception {
        // Switched before the main screen is built, so the function acts on this watch.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        WatchConfigTests.runMainFunction("remote_shutdown");
        WatchConfigTests.clickDialogButton("Shut down");
        WatchConfigTests.dialogText("Remote shutdown failed");
        View ok = WatchConfigTests.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertNotNull(ok);
        assertTrue(serverSaysOnline("w2001"));
    }
}
