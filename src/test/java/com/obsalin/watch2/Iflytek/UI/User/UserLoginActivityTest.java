/*
 * Checks the login screen and the upgrade of an older account database. logIn types a phone and
 * password and taps the login button. A correct login finishes the screen, starts the main screen,
 * stores a token, and loads the user and both watches. A wrong password shows an error dialog,
 * keeps the screen open and stores no token. A separate test builds an old database by hand and
 * checks that WatchDatabase can read it.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
    private StandInServer server;
    private UserLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills both fields and clicks. The login request completes asynchronously, so each caller
     * waits for its outcome.
     */
    private void logIn(String phone, String password) {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void seededAccountLogsInAndOpensMainScreen() throws Exception {
        logIn("13800138000", "parent123");
        AppHarness.idleUntil(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only the token's prefix is checked; the rest is not pinned.
        assertTrue(PreferenceUtil.getString("APP_SP_KEY_LOGIN_TOKEN", "").startsWith("tk-"));
        assertEquals("u1001", AppManager.getInstance().getUserModel().getUser().getId());
        assertEquals(2, AppManager.getInstance().getWatchManagerModel().getWatchList().size());
        assertEquals("w2001", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    @Test
    public void anAccountDatabaseFromVersion5IsUpgradedWhenOpened() {
        // The database file is named after the user id, at the path that WatchDatabase opens for
        // that user.
        File file = activity.getDatabasePath("u1001.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old schema has just these two tables, and version 5 is the version the upgrade must
        // start from.
        old.execSQL("create table tb_watch_status(watch_id TEXT)");
        old.execSQL("create table tb_shared_attributes(key TEXT,data TEXT)");
        old.setVersion(5);
        old.close();

        // Opening the database and reading a shared attribute runs the upgrade, so an upgrade
        // error would throw here. The key was never written, so the read returns null.
        assertNull(new WatchDatabase(activity, "u1001").getSharedAttribute("USER_SA_KEY_HAS_FEEDBACK_UNREAD_MSG"));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        logIn("13800138000", "wrong");
        // A showing CommonDialog is the sign that the server rejected the login.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With an empty default, an empty result means no token was stored.
        assertEquals("", PreferenceUtil.getString("APP_SP_KEY_LOGIN_TOKEN", ""));
    }
}
