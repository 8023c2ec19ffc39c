/*
 * Exercises the watch Wi-Fi screen and its network picker end to end. A picked network is saved
 * and then read back from the server. For the offline watch each step ends in an error dialog, and
 * the stored setting stays off. The picker runs as a second activity built from the intent the
 * first screen starts, and its result is handed back by hand. errorDialogShowing is also used by
 * other setting tests in this package.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetWifiActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // reached from the main screen: the app is already in front
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True only while the latest dialog is a CommonDialog still on screen; no dialog, a dismissed
     * one, or another dialog type such as a time picker gives false.
     */
    static boolean errorDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    @Test
    public void pickedNetworkIsJoinedAndReadBack() throws Exception {
        SetWifiActivity activity = Robolectric.buildActivity(SetWifiActivity.class).setup().get();
        TextView ssidText = activity.findViewById(R.id.tv_wifi_ssid);
        // The screen loads the stored SSID from the server; "Home" appearing means loading has
        // finished.
        AppHarness.idleUntil(() -> "Home".equals(ssidText.getText().toString()));

        // pick the watch's second network
        ssidText.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        SelectWifiActivity select = Robolectric.buildActivity(SelectWifiActivity.class, started).setup().get();
        RecyclerView list = select.findViewById(R.id.rv_wifi_list);
        // Waits until both networks the watch reports have arrived in the list.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // RecyclerView creates no view holders until it is measured and laid out, so without these
        // two calls the lookup below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Adapter position 1 is the second network, the one expected below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(select.isFinishing());
        // Robolectric does not deliver results between activities, so the picker's result intent
        // is passed to the first screen here.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("School-Guest", ssidText.getText().toString());

        ((EditText) activity.findViewById(R.id.et_wifi_pwd)).setText("guest5678");
        activity.findViewById(R.id.btn_wifi_save).performClick();
        AppHarness.idleUntil(() -> "School-Guest".equals(AppManager.getInstance().getWatchConfigModel()
                .getWatchConfig().getWatchWifiInfo().getWifiInfo().getSsid()));

        // A fresh read from the server checks what was stored, including the MAC carried over from
        // the picked network, not what the model holds.
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList("setwifi"));
        AppHarness.idleUntil(read::isDone);
        JSONObject setwifi = JSON.parseObject(read.responseBody).getJSONObject("setwifi");
        assertEquals(1, setwifi.getIntValue("enable"));
        assertEquals("School-Guest", setwifi.getString("ssid"));
        assertEquals("guest5678", setwifi.getString("pwd"));
        assertEquals("a0:b1:c2:d3:e4:02", setwifi.getString("mac"));
    }

    @Test
    public void offlineWatchShowsErrorsAndKeepsItsSetting() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        SetWifiActivity activity = Robolectric.buildActivity(SetWifiActivity.class).setup().get();
        TextView wifiSwitch = activity.findViewById(R.id.tv_wifi_switch);
        // Waits until the stored, switched-off state has been shown.
        AppHarness.idleUntil(() -> !wifiSwitch.isSelected());

        // turned on, joining without a network is refused
        wifiSwitch.performClick();
        activity.findViewById(R.id.btn_wifi_save).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(errorDialogShowing());
        refused.dismiss();

        // the network list cannot be had from an offline watch
        activity.findViewById(R.id.tv_wifi_ssid).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        SelectWifiActivity select = Robolectric.buildActivity(SelectWifiActivity.class, started).setup().get();
        // The picker's request for the network list fails and shows an error dialog, and the list
        // stays empty.
        AppHarness.idleUntil(SetWifiActivityTest::errorDialogShowing);
        assertEquals(0, ((RecyclerView) select.findViewById(R.id.rv_wifi_list)).getAdapter().getItemCount());

        // nor can it join a network picked earlier
        WifiInfo wifiInfo = new WifiInfo();
        wifiInfo.setSsid("Flat-2F");
        wifiInfo.setMac("b0:c1:d2:e3:f4:01");
        // A result is given directly, as if a network had been picked earlier, so the save below
        // has an SSID to send.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_WIFI_INFO", wifiInfo));
        // Kept so the wait below needs a new error dialog, not the picker's one that may still be
        // showing.
        Dialog selectError = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_wifi_save).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != selectError && errorDialogShowing());
        // The model keeps the setting off after the failed save.
        assertEquals(0, AppManager.getInstance().getWatchConfigModel().getWatchConfig().getWatchWifiInfo().getWifiEnable());
    }
}
