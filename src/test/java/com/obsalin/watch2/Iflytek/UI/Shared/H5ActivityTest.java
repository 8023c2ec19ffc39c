/*
 * Checks the two web-page screens in this package. H5Activity shows the title passed in its extras
 * and loads the given address. FlexibleH5Activity loads the address, then takes its title from the
 * page through the chrome client registered on its WebView. Each test starts the app's server
 * first and stops it afterwards.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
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
public class H5ActivityTest {
    /**
     * Any fixed address works here, because it is only compared with what the WebView was asked to
     * load.
     */
    private static final String URL = "https://help.example/app_embed_page/pages/independence_page/privacy_policy.html";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // startApp returns the server handle that tearDown must stop after each test.
        server = AppHarness.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheTitleAndLoadsTheUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class);
        intent.putExtra("INTENT_KEY_TITLE", "Privacy Policy");
        intent.putExtra("INTENT_KEY_URL", URL);
        // setup() runs the activity through create, start and resume, so its views are filled in
        // before the asserts read them.
        H5Activity activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();

        assertEquals("Privacy Policy", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void flexiblePageLoadsTheUrlAndTakesThePageTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlexibleH5Activity.class);
        intent.putExtra("INTENT_KEY_URL", URL);
        FlexibleH5Activity activity = Robolectric.buildActivity(FlexibleH5Activity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);

        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Calling the registered chrome client by hand acts as the page reporting its title. The
        // activity must have set a client during setup, or this line throws a
        // NullPointerException.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Opened Page");
        assertEquals("Opened Page", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }
}
