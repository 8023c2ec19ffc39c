package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the watch-settings tests share: the current watch's skin, the server's state, views. */
public final class WatchConfigTests {
    private WatchConfigTests() {
    }

    /** Loads the current watch's product config (its skin), as the app does once it has the watch. */
    static void loadSkin() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppManager.getInstance().getWatchSkinModel().requestProductConfig(app,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getProductType());
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(app,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatch()));
    }

    /** Runs the main screen's function of this key and gives the intent it starts, if any. */
    static Intent runMainFunction(String key) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        List<FunctionInfo> functions = new ArrayList<>(main.getHomeFunctions());
        functions.addAll(main.getMineFunctions());
        FunctionInfo found = null;
        for (FunctionInfo info : functions) {
            if (key.equals(info.getKey())) {
                found = info;
            }
        }
        assertNotNull(key, found);
        main.bindFunctionListener(found).getListener().onClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The current watch's stored config values of these keys, read from the server. */
    public static JSONObject serverConfig(String... keys) throws InterruptedException {
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchConfig(read, Arrays.asList(keys));
        AppHarness.idleUntil(read::isDone);
        assertEquals(10000, read.resultCode);
        return JSON.parseObject(read.responseBody);
    }

    /** The current watch's class times as the server has them. */
    static List<ClassTimeInfo> serverClassTimes() throws InterruptedException {
        TokenRequest read = new TokenRequest();
        AppManager.getInstance().getWatchConfigModel().fetchClassTimes(read);
        AppHarness.idleUntil(read::isDone);
        assertEquals(10000, read.resultCode);
        return AppManager.getInstance().getWatchConfigModel().getClassTimeList();
    }

    static ClassTimeInfo find(List<ClassTimeInfo> classTimes, String title) {
        for (ClassTimeInfo item : classTimes) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    static boolean errorDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    /** Closes the dialog on top; the screen shows its next queued dialog once the looper runs. */
    static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for a dialog showing this text and gives the view showing it, closing any other
     * dialog shown before it (the screen shows its dialogs one at a time).
     */
    static View dialogText(String text) throws InterruptedException {
        final View[] found = new View[1];
        AppHarness.idleUntil(() -> {
            if (!errorDialogShowing()) {
                return false;
            }
            found[0] = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
            if (found[0] == null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the button with this text in the dialog that has it. */
    static void clickDialogButton(String text) throws InterruptedException {
        dialogText(text).performClick();
    }

    /** The view showing exactly this text, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list whose subtree shows this text, or null. */
    static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
