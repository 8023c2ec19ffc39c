/*
 * Shared helpers for the guard tests. They save and read guard settings for watch w2001 through
 * AppManager's guard model, and they wait on each TokenRequest and fail on any result code other
 * than 10000. saveAllSettings chains saveTime and two saveSite calls, and readBack asks the server
 * again before it returns the GuardInfo the model then holds. The rest answer a time-picker start
 * with a result, and find views by id or by exact text in an activity or the latest dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardSiteInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardTimeInfo;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** What the guard tests share: settings saved through the model, and finding views by text. */
final class GuardTests {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private GuardTests() {
    }

    static void saveTime() throws InterruptedException {
        // The four period bounds are stored as hour:minute strings, and week is a comma-separated
        // list of days.
        JSONObject json = new JSONObject();
        json.put("goto_school_period_begin_time", "07:30");
        json.put("goto_school_period_end_time", "08:00");
        json.put("after_school_period_begin_time", "16:00");
        json.put("after_school_period_end_time", "16:30");
        json.put("week", "1,2,3,4,5");
        TokenRequest request = new TokenRequest();
        // Saved under the time key; done throws if the request fails, so no test goes on after a
        // failed save.
        AppManager.getInstance().getGuardModel().requestUpdateGuard(request, "w2001", "time", new GuardTimeInfo(json));
        done(request);
    }

    /**
     * key picks the site slot (saveAllSettings passes home_sites and school_sites), and every site
     * saved here gets range 150.
     */
    static void saveSite(String key, String address, String lat, String lon) throws InterruptedException {
        GuardSiteInfo site = new GuardSiteInfo();
        site.setAddress(address);
        site.setLat(lat);
        site.setLon(lon);
        site.setRang(150);
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getGuardModel().requestSetGuardSite(request, "w2001", key, site);
        done(request);
    }

    /** Time, home and school: all that switching on needs. */
    static void saveAllSettings() throws InterruptedException {
        saveTime();
        saveSite("home_sites", "Home Street 1", "31.230416", "121.473701");
        saveSite("school_sites", "Huangpu Primary School", "31.238000", "121.470000");
    }

    /** The watch's guard as the server now keeps it. */
    static GuardInfo readBack() throws InterruptedException {
        return readBack("w2001");
    }

    static GuardInfo readBack(String watchId) throws InterruptedException {
        TokenRequest request = new TokenRequest();
        // The request runs first and the model is read after it is done, so getGuardInfo returns
        // what this request left for watchId.
        AppManager.getInstance().getGuardModel().requestGuardInfo(request, watchId);
        done(request);
        return AppManager.getInstance().getGuardModel().getGuardInfo(watchId);
    }

    /** Reads the server's guard until it is on (or off): a read may share an answer already on its way. */
    static void awaitGuardEnable(boolean enable) throws InterruptedException {
        // Up to 20 fresh reads, 50 ms apart (about one second in all), and then one last read
        // decides whether to throw.
        for (int i = 0; i < 20 && readBack().isGuardEnable() != enable; i++) {
            Thread.sleep(50);
        }
        if (readBack().isGuardEnable() != enable) {
            throw new AssertionError("the server's guard is not " + (enable ? "on" : "off"));
        }
    }

    private static void done(TokenRequest request) throws InterruptedException {
        AppHarness.idleUntil(request::isDone);
        // Any code other than 10000 counts as a failure and stops the test, with that code in the
        // message.
        if (request.resultCode != 10000) {
            throw new AssertionError("guard request failed: " + request.resultCode);
        }
    }

    /** Answers the time picker with 07:00 on the day it was opened with. */
    static void pickSevenOClock(ShadowActivity shadow, Intent picker) {
        Calendar sevenOClock = Calendar.getInstance();
        // Starts from the time the picker was opened with (0 if that extra is absent) and changes
        // only the hour and minute, so the day, seconds and milliseconds stay as they were.
        sevenOClock.setTimeInMillis(picker.getLongExtra("INTENT_KEY_GUARD_TIME", 0));
        sevenOClock.set(Calendar.HOUR_OF_DAY, 7);
        sevenOClock.set(Calendar.MINUTE, 0);
        // receiveResult hands the result to the activity's onActivityResult as if the picker had
        // finished with RESULT_OK.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_KEY_GUARD_TIME", sevenOClock.getTimeInMillis()));
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown dialog's view with exactly this text, or null. */
    static View dialogView(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it is showing.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, with children in order, so the first view in layout order whose whole text
     * equals the given text wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
