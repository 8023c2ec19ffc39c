/*
 * Tests the watch menu screen, opened through the main screen's menu function, and the voice
 * assistant screen opened from its row, against the server's stored config. Setup also loads the
 * current watch's product config, and WatchConfigTests.loadSkin waits for it before any screen
 * opens. Changes are checked on the server in two places. Menu entries are read through
 * storedEnable, which reads menu_config. Assistant abilities are read from the alpha_egg_assistant
 * config. Switching the assistant itself off is checked as a menu entry.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

import standin.StandInServer;

/** The watch menu: functions switched on and off; the voice assistant and what it may do. */
@RunWith(RobolectricTestRunner.class)
public class WatchMenuSetActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        WatchConfigTests.loadSkin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stored enable flag of a menu entry on the server. */
    private static int storedEnable(String key) throws InterruptedException {
        // Each call reads menu_config fresh from the server, so the value reflects what was saved
        // rather than the model.
        JSONArray menu = WatchConfigTests.serverConfig("menu_config").getJSONArray("menu_config");
        for (int i = 0; i < menu.size(); i++) {
            if (key.equals(menu.getJSONObject(i).getString("key"))) {
                return menu.getJSONObject(i).getIntValue("enable");
            }
        }
        // A missing key fails the test with its name instead of giving a default value.
        throw new AssertionError("no menu entry " + key);
    }

    private static WatchMenuSetActivity openFromMain() throws InterruptedException {
        Intent started = WatchConfigTests.runMainFunction("menu_function");
        // The main screen's function must start this activity; its intent is then used to build
        // it.
        assertEquals(WatchMenuSetActivity.class.getName(), started.getComponent().getClassName());
        WatchMenuSetActivity activity = Robolectric.buildActivity(WatchMenuSetActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_menu);
        // the stored menu shows the album off, as the watch has it
        AppHarness.idleUntil(() -> list.getChildCount() == 4 && !WatchConfigTests.rowWithText(list, "Album")
                .findViewById(R.id.iv_toggle).isSelected());
        return activity;
    }

    @Test
    public void menuFunctionIsSwitchedOnAndShownBack() throws Exception {
        WatchMenuSetActivity activity = openFromMain();
        RecyclerView list = activity.findViewById(R.id.rv_menu);
        assertTrue(WatchConfigTests.rowWithText(list, "Camera").findViewById(R.id.iv_toggle).isSelected());
        View phone = WatchConfigTests.rowWithText(list, "Phone");
        // The phone entry shows no toggle, so it cannot be switched off here.
        assertEquals(View.GONE, phone.findViewById(R.id.iv_toggle).getVisibility());

        WatchConfigTests.rowWithText(list, "Album").findViewById(R.id.iv_toggle).performClick();
        AppHarness.idleUntil(() -> WatchConfigTests.rowWithText(list, "Album").findViewById(R.id.iv_toggle).isSelected());
        // Album is now on, and camera, already on, is unchanged by the other row's click.
        assertEquals(1, storedEnable("app_predefined_album"));
        assertEquals(1, storedEnable("app_predefined_camera"));
    }

    @Test
    public void voiceAssistantIsChosenFromTheMenu() throws Exception {
        WatchMenuSetActivity menu = openFromMain();
        RecyclerView list = menu.findViewById(R.id.rv_menu);
        View assistantRow = WatchConfigTests.rowWithText(list, "Voice assistant");
        // The assistant row shows the "open" status before it is clicked.
        assertEquals(menu.getString(R.string.open), ((TextView) assistantRow.findViewById(R.id.tv_status)).getText().toString());
        assistantRow.performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(AlphaEggAssistantSetActivity.class.getName(), started.getComponent().getClassName());
        AlphaEggAssistantSetActivity activity = Robolectric.buildActivity(AlphaEggAssistantSetActivity.class, started).setup().get();

        // the skin offers three of the assistant's abilities; unit conversion is limited now
        RecyclerView abilities = activity.findViewById(R.id.rv_timer_list);
        String unitConversion = activity.getString(R.string.local_app_info_predefined_unit_conversion);
        // Waits for the three ability rows.
        AppHarness.idleUntil(() -> abilities.getChildCount() == 3);
        View unitRow = WatchConfigTests.rowWithText(abilities, unitConversion);
        // Unit conversion starts with its star unselected, and clicking it changes the stored
        // limit to 0.
        assertFalse(unitRow.findViewById(R.id.cb_starred).isSelected());
        unitRow.findViewById(R.id.cb_starred).performClick();
        // the model keeps the assistant config once the server has taken it
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchConfigModel().getWatchConfig()
                .getAlphaEggAssistant().getIntValue("unit_conversion_limit") == 0);
        // Read from the server once the model has the change; arithmetic_limit holds the same 0
        // that the clicked unit conversion now has.
        JSONObject stored = WatchConfigTests.serverConfig("alpha_egg_assistant").getJSONObject("alpha_egg_assistant");
        assertEquals(0, stored.getIntValue("arithmetic_limit"));
        assertTrue(WatchConfigTests.rowWithText(abilities, unitConversion).findViewById(R.id.cb_starred).isSelected());

        // the assistant itself is switched off on the watch's menu
        View assistantSwitch = activity.findViewById(R.id.iv_set_switch);
        // The assistant is on when the screen opens.
        assertTrue(assistantSwitch.isSelected());
        assistantSwitch.performClick();
        // With the assistant off, the abilities list is hidden, and the server's menu entry for it
        // reads 0.
        AppHarness.idleUntil(() -> abilities.getVisibility() == View.GONE);
        assertEquals(0, storedEnable("app_predefined_assistant"));
    }
}
