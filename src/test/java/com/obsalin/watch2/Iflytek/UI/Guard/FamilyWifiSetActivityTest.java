/*
 * Tests choosing the home Wi-Fi. Scan results are fed into Robolectric's WifiManager shadow, the
 * Wi-Fi screen is opened from either the guard screen or the watch profile, a network is picked
 * and saved, and the saved entry is checked through GuardTests.readBack. The screen that opens
 * after saving depends on where the Wi-Fi screen was opened from: the guard screen when opened
 * from guard, the profile when opened from the profile. Lists are measured and laid out by hand so
 * that their rows exist as child views before they are clicked.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.WatchManager.WatchInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** The home Wi-Fi is chosen from the networks the phone sees and saved. */
@RunWith(RobolectricTestRunner.class)
public class FamilyWifiSetActivityTest {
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
     * ScanResult's public fields are set directly. Only the name and the BSSID matter here.
     */
    private static ScanResult network(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    @Test
    public void scannedNetworkIsChosenAndSaved() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Three networks are fed to the shadow, and the list below is expected to show only two of
        // them.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                network("Neighbour", "a0:b1:c2:d3:e4:10"), network("", "a0:b1:c2:d3:e4:11"),
                network("Family-5G", "a0:b1:c2:d3:e4:12"))));

        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        // The number is the one GuardActivityTest names WIFI_NAME. The wait ends once the guard
        // settings have loaded with no home Wi-Fi set.
        AppHarness.idleUntil(() -> "Not set".equals(GuardTests.text(guard.getWindow().getDecorView(), 2131231590)));
        guard.findViewById(2131231590).performClick();
        Intent started = shadowOf(guard).getNextStartedActivity();
        assertEquals(FamilyWifiSetActivity.class.getName(), started.getComponent().getClassName());

        FamilyWifiSetActivity activity = Robolectric.buildActivity(FamilyWifiSetActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // nothing saved yet
        assertEquals(View.GONE, activity.findViewById(R.id.saved_wifi_layout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.wifi_list);
        // An exact width and an AT_MOST height let the list take its content height. The layout
        // that follows binds the rows, so getChildAt returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        // the unnamed network is left out
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        assertEquals("Family-5G", GuardTests.text(second, R.id.name_text));

        // Selects the row, then saves. The save finishes after a reply, so the next start is first
        // polled with peek, which leaves it queued, and then taken with get.
        second.performClick();
        activity.findViewById(R.id.text_action).performClick();
        AppHarness.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        // Opened from the guard screen, saving goes back to it.
        assertEquals(GuardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        WifiInfo saved = GuardTests.readBack().getWifiInfo();
        assertEquals("Family-5G", saved.getSsid());
        // The BSSID of the chosen network is stored as the Wi-Fi's mac.
        assertEquals("a0:b1:c2:d3:e4:12", saved.getMac());
    }

    /** Clicks the watch profile's row with the given title. */
    private static Intent clickRow(WatchInfoActivity activity, int title) throws InterruptedException {
        // Finds the list of the profile passed in by id.
        RecyclerView list = activity.findViewById(R.id.rv_watch_info);
        String text = activity.getString(title);
        // The list is measured and laid out on every poll, so rows that load late get bound. The
        // lambda clicks in the same pass where the title matches and returns true to end the wait.
        AppHarness.idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.title_text_view);
                if (row != null && text.equals(row.getText().toString())) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        // Takes the intent that the matching row's click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstSetFromTheWatchProfileReturnsToIt() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Family-5G", "a0:b1:c2:d3:e4:12"))));
        WatchInfoActivity profile = Robolectric.buildActivity(WatchInfoActivity.class).setup().get();

        // a site not set yet opens the first-set search, marked as coming from the profile
        Intent site = clickRow(profile, R.string.watch_info_home_address);
        assertEquals(GuardSiteSetActivity.class.getName(), site.getComponent().getClassName());
        // With no site set yet, the row must send jump type 1, site type 1 and the first-set flag.
        assertEquals(1, site.getIntExtra("INTENT_KEY_JUMP_TYPE", 0));
        assertEquals(1, site.getIntExtra("INTENT_KEY_SITE_TYPE", 0));
        assertTrue(site.getBooleanExtra("INTENT_KEY_IS_FIRST_SET", false));

        // The same profile is clicked again. The site screen above was only checked and never
        // opened.
        Intent started = clickRow(profile, R.string.watch_info_home_wifi);
        FamilyWifiSetActivity activity = Robolectric.buildActivity(FamilyWifiSetActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.wifi_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        // Only one network was scanned, so row 0 is Family-5G.
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.text_action).performClick();
        ShadowActivity shadow = shadowOf(activity);
        AppHarness.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        // Opened from the profile, saving goes back to WatchInfoActivity and not to the guard
        // screen.
        assertEquals(WatchInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("Family-5G", GuardTests.readBack().getWifiInfo().getSsid());
    }
}
