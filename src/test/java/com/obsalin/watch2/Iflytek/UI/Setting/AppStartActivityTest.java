package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {
    /**
     * The grant results below are matched to these permissions by index, so a denial at index 1
     * refuses WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutTokenGrantedPermissionsOpenLogin() {
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // 201 is the request code the screen asks with, and the answer must carry the same code to
        // be handled.
        assertEquals(201, asked.requestCode);

        int granted = PackageManager.PERMISSION_GRANTED;
        // No token was stored in setUp, so three grants lead to the login screen and the start
        // screen finishes.
        activity.onRequestPermissionsResult(201, asked.requestedPermissions, new int[]{granted, granted, granted});

        assertEquals(UserLoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionStopsTheStart() {
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(201, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});

        // only the permission request itself was started
        Intent started;
        // Robolectric records the permission request as a started intent with no component, so a
        // queue that drains with only such intents shows no screen was opened.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
        // After a denial, a dialog is showing instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedTokenOpensMainScreen() {
        PreferenceUtil.putString("APP_SP_KEY_LOGIN_TOKEN", "tk-saved");
        // With the token saved and every permission granted before the screen starts, the screen
        // skips the request and opens the main screen.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
