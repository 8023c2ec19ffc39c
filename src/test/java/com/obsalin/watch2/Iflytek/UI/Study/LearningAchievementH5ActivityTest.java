/*
 * Opens the learning achievement page and imitates its script asking the app to share a picture.
 * The test checks the loaded address, then fetches the object registered as the page's native
 * bridge. It calls the bridge's shareImage method with a JSON payload by reflection. It then
 * expects one file written under the Temp folder and a share dialog offering both targets. Tapping
 * a target that is not installed must show the not-installed message.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Setting.SettingTestViews;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LearningAchievementH5ActivityTest {
    // a 1x1 PNG, as the page hands over its achievement picture
    private static final String IMAGE = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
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
    public void pageLoadsAndSharesItsImage() throws Exception {
        LearningAchievementH5Activity activity = Robolectric.buildActivity(LearningAchievementH5Activity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_learning_achievement_h5_webview);
        // Only the path parameter is checked; the rest of the address is not pinned.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("path=learning_achievement"));

        // the page's script: android_native.shareImage(json) with the picture and the offered scenes
        Object bridge = shadowOf(webView).getJavascriptInterface("android_native");
        // getMethod finds only public methods, so shareImage must be public. setAccessible lets
        // the call go through even if the bridge class itself is not public.
        Method share = bridge.getClass().getMethod("shareImage", String.class);
        share.setAccessible(true);
        // The payload carries the data URL under "img" and a "scenes" array of two codes. The
        // dialog checks below confirm that both share targets are offered.
        share.invoke(bridge, "{\"img\":\"" + IMAGE + "\",\"scenes\":[1,0]}");
        // Idling runs any work the bridge call posted to the main thread before the checks.
        ShadowLooper.idleMainLooper();

        // Exactly one file is expected in Temp. If the folder was never created, listFiles returns
        // null and the next line throws a NullPointerException.
        File[] saved = new File(activity.getFilesDir(), "Temp").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.share_wechat_friend)));
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.share_qq)));

        // neither app is installed here: each says so
        SettingTestViews.tap(activity.getString(R.string.share_qq));
        ShadowLooper.idleMainLooper();
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.share_qq_not_install)));
    }
}
