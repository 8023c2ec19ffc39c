package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppVersionActivityTest {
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

    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        AppVersionActivity activity = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        TextView versionName = activity.findViewById(R.id.version_name);
        // The version name arrives from the server asynchronously, so the test waits until the
        // label reads 2.0.0 before clicking.
        AppHarness.idleUntil(() -> "2.0.0".equals(versionName.getText().toString()));

        activity.findViewById(R.id.btn_update_version).performClick();
        // The downloaded package lands in files/apkFile, named from the package name followed by
        // the offered version name.
        File apk = new File(activity.getFilesDir(), "apkFile/com.obsalin.watch2.Iflytek2.0.0.apk");
        AppHarness.idleUntil(() -> {
            // The install intent is started from the application context, so it is read from the
            // application's shadow rather than the activity's.
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return install != null && Intent.ACTION_VIEW.equals(install.getAction());
        });
        // A non-zero length shows the download had finished before the install was offered.
        assertTrue(apk.length() > 0);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theLatestVersionSaysSo() throws Exception {
        // this phone already runs the version the server offers
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Changing the mutable package info before the screen starts makes the screen read 200 as
        // the installed code, which it also shows as "Version code: 200".
        info.versionCode = 200;
        AppVersionActivity activity = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        TextView versionName = activity.findViewById(R.id.version_name);
        AppHarness.idleUntil(() -> "2.0.0".equals(versionName.getText().toString()));

        activity.findViewById(R.id.btn_update_version).performClick();
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.latest_version_notify)));
        assertEquals("Version code: 200", ((TextView) activity.findViewById(R.id.version_code)).getText().toString());
    }
}
