/*
 * Tests the guard screen, which looks up many of its views by the raw numeric ids declared below.
 * The tests seed settings through GuardTests, open the screen, and poll with idleUntil until the
 * server's data is shown. They cover the empty state reached from the home's function list,
 * switching guard on and off, a refusal when settings are incomplete, and a pull to refresh that
 * picks up a change another client posted straight to the server. The post helper sends that
 * change, and the record list is then laid out by hand so that a record's location button can be
 * clicked.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationPositionDetailActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {
    // numeric ids the screen looks its views up by
    private static final int GOTO_SCHOOL_TIME = 2131231612;
    private static final int SCHOOL_ADDRESS = 2131231726;
    private static final int HOME_ADDRESS = 2131231589;
    private static final int WIFI_NAME = 2131231590;
    private static final int CLOSED_PANEL = 2131231289;
    private static final int RECORD_PANEL = 2131231197;
    private static final int RECORD_LIST = 2131231362;
    private static final int GOTO_SCHOOL_PERIOD = 2131231603;
    private static final int ACTION_BUTTON = 2131230783;

    /**
     * Holds what AppHarness.startApp returns, so that tearDown can stop it after every test.
     */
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
     * Acts as a second client that writes straight to the server. setDoOutput turns the request
     * into a POST, and any response other than 200 fails the test.
     */
    private static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the body stream before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Opens the guard screen directly, taking it through setup.
     */
    private static GuardActivity open() {
        return Robolectric.buildActivity(GuardActivity.class).setup().get();
    }

    @Test
    public void guardOffFromHomeShowsWhatIsStillToSet() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Guard may sit in either the home list or the mine list, so both are searched. The loop
        // keeps the last entry with key "guard".
        List<FunctionInfo> functions = new ArrayList<>(main.getHomeFunctions());
        functions.addAll(main.getMineFunctions());
        FunctionInfo guard = null;
        for (FunctionInfo info : functions) {
            if ("guard".equals(info.getKey())) {
                guard = info;
            }
        }
        assertNotNull(guard);
        // Runs the click handler the home binds for guard directly, instead of clicking a view.
        main.bindFunctionListener(guard).getListener().onClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GuardActivity.class.getName(), started.getComponent().getClassName());

        GuardActivity activity = Robolectric.buildActivity(GuardActivity.class, started).setup().get();
        View closed = activity.findViewById(CLOSED_PANEL);
        // The wait on the time field marks the end of the settings load. With nothing saved, every
        // field shows Not set.
        AppHarness.idleUntil(() -> "Not set".equals(GuardTests.text(activity.getWindow().getDecorView(), GOTO_SCHOOL_TIME)));
        assertEquals(View.VISIBLE, closed.getVisibility());
        assertEquals("Not set", GuardTests.text(closed, SCHOOL_ADDRESS));
        assertEquals("Not set", GuardTests.text(closed, HOME_ADDRESS));
        assertEquals("Not set", GuardTests.text(closed, WIFI_NAME));
        assertEquals("Turn on guard", GuardTests.text(activity.getWindow().getDecorView(), ACTION_BUTTON));
    }

    @Test
    public void guardIsSwitchedOnAndOff() throws Exception {
        // Stores every setting before the screen opens, which lets switching on go through.
        GuardTests.saveAllSettings();
        GuardActivity activity = open();
        View closed = activity.findViewById(CLOSED_PANEL);
        AppHarness.idleUntil(() -> "Huangpu Primary School".equals(GuardTests.text(closed, SCHOOL_ADDRESS)));
        assertEquals("07:30-08:00", GuardTests.text(closed, GOTO_SCHOOL_TIME));

        // Switching on hides the closed panel and shows the record panel.
        activity.findViewById(ACTION_BUTTON).performClick();
        View records = activity.findViewById(RECORD_PANEL);
        AppHarness.idleUntil(() -> records.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, closed.getVisibility());
        assertEquals("Turn off guard", GuardTests.text(activity.getWindow().getDecorView(), ACTION_BUTTON));
        // Waits as well for GuardTests.awaitGuardEnable(true), so the stored flag is checked and
        // not just the views.
        GuardTests.awaitGuardEnable(true);

        // turning off asks first
        activity.findViewById(ACTION_BUTTON).performClick();
        // Turning off goes ahead only through the dialog's "Turn off" view.
        View turnOff = GuardTests.dialogView("Turn off");
        assertNotNull(turnOff);
        turnOff.performClick();
        AppHarness.idleUntil(() -> closed.getVisibility() == View.VISIBLE);
        GuardTests.awaitGuardEnable(false);
    }

    @Test
    public void incompleteSettingBlocksSwitchingOn() throws Exception {
        // time and home, no school
        GuardTests.saveTime();
        // Home is saved with coordinates, but school is left out.
        GuardTests.saveSite("home_sites", "Home Street 1", "31.230416", "121.473701");
        GuardActivity activity = open();
        View closed = activity.findViewById(CLOSED_PANEL);
        AppHarness.idleUntil(() -> "Home Street 1".equals(GuardTests.text(closed, HOME_ADDRESS)));

        // With school missing, the click changes nothing: the closed panel stays and the stored
        // flag remains false.
        activity.findViewById(ACTION_BUTTON).performClick();
        // Runs the pending main-thread work so that the toast raised by the click is the latest
        // one.
        ShadowLooper.idleMainLooper();
        assertEquals("Please set the guard time, home and school first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, closed.getVisibility());
        assertFalse(GuardTests.readBack().isGuardEnable());
    }

    @Test
    public void recordTimelineRefreshesAndOpensARecordsPosition() throws Exception {
        GuardTests.saveAllSettings();
        GuardActivity activity = open();
        activity.findViewById(ACTION_BUTTON).performClick();
        View records = activity.findViewById(RECORD_PANEL);
        AppHarness.idleUntil(() -> records.getVisibility() == View.VISIBLE);
        assertEquals("07:30-08:00", GuardTests.text(records, GOTO_SCHOOL_PERIOD));

        // another parent's phone moves the way to school; a pull brings it in
        post(server.baseUrl() + "/guard/setguardinfo", "{\"watchid\":\"w2001\",\"key\":\"time\",\"data\":"
                + "{\"goto_school_period_begin_time\":\"07:00\",\"goto_school_period_end_time\":\"07:45\","
                + "\"after_school_period_begin_time\":\"16:00\",\"after_school_period_end_time\":\"16:30\",\"week\":\"1,2,3,4,5\"}}");
        // Found by raw id and read as a SwipeRefreshLayout.
        SwipeRefreshLayout pull = activity.findViewById(2131231459);
        // mListener is private to SwipeRefreshLayout, so it is read by reflection and onRefresh is
        // called on it, as a pull would do, without touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The refreshed period, 07:00-07:45, can only come from the post above.
        AppHarness.idleUntil(() -> "07:00-07:45".equals(GuardTests.text(records, GOTO_SCHOOL_PERIOD)));

        RecyclerView list = activity.findViewById(RECORD_LIST);
        // Measured first, then the test waits until the adapter holds both records before the
        // layout, so both get child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.layout(0, 0, 480, 2000);
        View first = list.getChildAt(0);
        // endsWith ignores whatever text comes before the event.
        assertTrue(GuardTests.text(first, com.obsalin.watch2.Iflytek.R.id.guard_record_item_message_text).endsWith("Arrived at school"));

        // The location button opens the position detail screen and passes the record's location as
        // a serializable extra.
        first.findViewById(com.obsalin.watch2.Iflytek.R.id.guard_record_item_message_location_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgNotificationPositionDetailActivity.class.getName(), started.getComponent().getClassName());
        MsgLocationInfo location = (MsgLocationInfo) started.getSerializableExtra("INTENT_KEY_LOCATION_INFO");
        assertEquals("31.238000", location.getLat());
    }
}
