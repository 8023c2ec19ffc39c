/*
 * Opens RepairOrderEvaluationH5Activity for a work order and checks the page it loads and the
 * session it carries. The loaded URL must name the work order in a work_order parameter.
 * CookieManager must also hold a token cookie for that URL that equals the token of the user
 * logged in by setUp.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RepairOrderEvaluationH5ActivityTest {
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
    public void opensTheEvaluationOfTheWorkOrderWithTheSession() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairOrderEvaluationH5Activity.class);
        intent.putExtra("INTENT_KEY_WORK_ORDER", "RO20261101001");
        RepairOrderEvaluationH5Activity activity = Robolectric.buildActivity(RepairOrderEvaluationH5Activity.class, intent).setup().get();

        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("work_order=RO20261101001"));
        // The token is read from the user model after login, so the check follows whatever token
        // the server issued.
        String token = AppManager.getInstance().getUserModel().getUser().getToken();
        String cookie = CookieManager.getInstance().getCookie(url);
        // getCookie gives null when no cookie is set; the null check turns that case into an
        // assertion failure reading null instead of an exception.
        assertTrue(String.valueOf(cookie), cookie != null && cookie.contains("token=" + token));
    }
}
