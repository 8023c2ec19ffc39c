package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class H5SettingPagesTest {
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

    /** Calls the page's bridge the way the page's script does: window.<name>.<method>(args), on the web view's own thread. */
    private static void callBridge(WebView webView, String name, String method, Class<?> type, Object arg) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // getMethod finds only public methods, matched by name and the single parameter type.
        Method m = bridge.getClass().getMethod(method, type);
        // setAccessible lets the call through even when the bridge class itself is not public.
        m.setAccessible(true);
        // The lambda cannot throw a checked exception, so this one-slot array carries any failure
        // back to the test thread.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                m.invoke(bridge, arg);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join makes the call finish before returning, so whatever the bridge posted can then be
        // idled.
        thread.join();
        if (failure[0] != null) {
            // Rethrowing keeps a failed bridge call from passing silently; an exception thrown by
            // the bridge method arrives wrapped in InvocationTargetException.
            throw failure[0];
        }
    }

    @Test
    public void helpCentreLoadsAndItsLocalLogoutGoesToLogin() throws Exception {
        H5HelpAndFeedBackActivity activity = Robolectric.buildActivity(H5HelpAndFeedBackActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded URL carries the help page's path and a contact parameter.
        assertTrue(url, url.contains("path=help_feedback"));
        assertTrue(url, url.contains("contact=13800138000"));

        Object bridge = shadowOf(webView).getJavascriptInterface("android_native");
        Method logout = bridge.getClass().getMethod("commandLocalLogout");
        logout.setAccessible(true);
        // Unlike callBridge, this call runs on the test thread, and the logout is then awaited as
        // the login intent.
        logout.invoke(bridge);
        AppHarness.idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && UserLoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
    }

    @Test
    public void userServicePageSendsTheFeedbackItsScriptCommands() throws Exception {
        // the page reads its address from the watch's skin, which the login started loading
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(
                RuntimeEnvironment.getApplication(), AppManager.getInstance().getWatchManagerModel().getCurrentWatch()));
        H5UserServiceActivity activity = Robolectric.buildActivity(H5UserServiceActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view_user_service);
        // The page's address comes from the loaded skin config, which is why the test waits for it
        // before building the screen.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http"));

        callBridge(webView, "app", "commandFeedback", String.class, "Please add a night mode.");
        String thanks = activity.getString(R.string.feedback_success);
        AppHarness.idleUntil(() -> SettingTestViews.dialogShows(thanks));

        // location goes to the page's own host only, without asking for any other
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The origin is built from scheme and host only, the form the chrome client is asked about
        // here.
        String pageOrigin = page.getScheme() + "://" + page.getHost();
        List<String> granted = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            if (allow) {
                granted.add(origin);
            }
        };
        // The prompt for the page's origin is allowed and the one for another host is not, so the
        // list ends with exactly the page origin.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(pageOrigin, callback);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://elsewhere.example", callback);
        assertEquals(Arrays.asList(pageOrigin), granted);
    }
}
