/*
 * Opens the recite-words web screen with no extras. It checks that the screen sets its own title
 * from the string resource and loads the page at the recite_words path. The server is started
 * before each test and stopped afterwards, and the screen is opened without logging in.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RememberWordsH5ActivityTest {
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
    public void opensTheReciteWordsPage() {
        RememberWordsH5Activity activity = Robolectric.buildActivity(RememberWordsH5Activity.class).setup().get();

        assertEquals(activity.getString(R.string.recite_words), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows what was actually loaded.
        // Only the ending is fixed, leaving the host and folder free.
        assertTrue(url, url.endsWith("Main.html?path=recite_words"));
    }
}
