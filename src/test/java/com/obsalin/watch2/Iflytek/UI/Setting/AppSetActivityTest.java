package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Map.SetMapTypeActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserInfoActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppSetActivityTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started first and stopped in tearDown, so every test gets its own.
        server = AppHarness.startApp();
        AppHarness.logIn();
        // reached from the mine tab: the app is already in front
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppSetActivity open() {
        // setup() runs create, start and resume, so the views and handlers are ready when the test
        // gets the activity.
        return Robolectric.buildActivity(AppSetActivity.class).setup().get();
    }

    @Test
    public void logoutAfterConfirmGoesToTheLoginScreen() throws Exception {
        AppSetActivity activity = open();
        // The handler is called directly with a null view instead of through a click.
        activity.onClickLlLogout(null);
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.confirm_logout)));

        SettingTestViews.tap(activity.getString(R.string.logout));
        // Logout goes through the server, so the test idles until the login screen's intent is
        // queued; peek leaves that intent in the queue.
        AppHarness.idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && UserLoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // An empty token is what the user model holds once the session is cleared.
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingEnglishRestartsTheHomeScreenInEnglish() {
        AppSetActivity activity = open();
        activity.onClickLlChooseLanguage(null);
        Intent select = shadowOf(activity).getNextStartedActivity();
        // The picker gets three choices with position 1 marked as selected; answering with
        // position 2 below is what leads to the stored "en".
        assertEquals(1, select.getIntExtra("INTENT_KEY_SELECTED_POSITION", -1));
        assertEquals(3, select.getStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST").size());

        Intent result = new Intent().putExtra("INTENT_KEY_SELECTED_POSITION", 2);
        // The screen ends the process after starting the home screen; keep the test's JVM.
        SecurityManager before = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException, and the empty checkPermission lets
        // every other check through, including putting the old manager back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        boolean exited = false;
        try {
            // receiveResult hands the picker's answer to the screen's result handling; the exit it
            // reaches is caught below, so exited records that the process would have ended.
            shadowOf(activity).receiveResult(select, Activity.RESULT_OK, result);
        } catch (SecurityException e) {
            exited = true;
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(exited);
        assertEquals("en", PreferenceUtil.getString("language", "zh"));
        // The home screen intent is queued before the exit, so it is still there to read, and
        // FLAG_ACTIVITY_CLEAR_TASK drops the screens already open.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A new screen reads the stored language, so its strings and locale come out in English.
        AppSetActivity reopened = open();
        assertEquals("Settings", reopened.getString(R.string.app_set_title));
        assertEquals("en", reopened.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void mapTypeShowsTheChosenType() {
        AppSetActivity activity = open();
        TextView mode = activity.findViewById(R.id.tv_mode_content);
        activity.onClickSetMapType(null);
        assertEquals(SetMapTypeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Picks the type that differs from the current one so setMapType is a real change: a
        // current type of 0 gives 1 and expects map_type_ii, and any other value gives 0 and
        // expects map_type_gg. The label updates on the open screen without reopening it.
        int other = AppManager.getInstance().getMapModel().getMapType() == 0 ? 1 : 0;
        AppManager.getInstance().getMapModel().setMapType(other);
        assertEquals(activity.getString(other == 0 ? R.string.map_type_gg : R.string.map_type_ii),
                mode.getText().toString());
    }

    @Test
    public void clearingTheCacheEmptiesTheCacheFolder() throws Exception {
        // A 4096-byte file under the cache folder makes the reported size non-zero, so "0B" after
        // clearing shows a real change.
        File cached = new File(app.getCacheDir(), "image_cache/photo.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        String before = AppManager.getInstance().getSharedModel().getCacheSize(app);
        AppSetActivity activity = open();
        TextView size = activity.findViewById(R.id.tv_cache_size);
        // the image loader may open its disk cache while the screen starts
        String shown = size.getText().toString();
        // Passing shown as the message puts the displayed text into any failure report.
        assertTrue(shown, shown.equals(before) || shown.equals(AppManager.getInstance().getSharedModel().getCacheSize(activity)));
        assertNotEquals("0B", shown);

        activity.onClickLlClearCache(null);
        // Confirming with OK deletes the folder's files, shows the success toast and leaves a size
        // of "0B".
        SettingTestViews.tap(activity.getString(R.string.ok));
        assertFalse(cached.exists());
        assertEquals(activity.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0B", AppManager.getInstance().getSharedModel().getCacheSize(activity));
    }

    @Test
    public void myAccountOpensTheAccountScreen() {
        AppSetActivity activity = open();
        activity.onClickLlMyAccount(null);
        assertEquals(UserInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the account screen must leave the token in place.
        assertNotEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
    }
}
