package com.obsalin.watch2.Iflytek;

import android.app.Application;

import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ZallaTix.OurRequestManager.RequestClient;
import standin.StandInServer;

/** Starts the app against the stand-in server, as a fresh process whose setting points at it. */
public final class AppHarness {
    private AppHarness() {
    }

    public static StandInServer startApp() throws Exception {
        StandInServer server = StandInServer.start(0);
        // AppManager is a process-wide singleton: drop the one an earlier test left behind.
        Field instance = AppManager.class.getDeclaredField("appInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil.init(app);
        PreferenceUtil.putString(RequestClient.PREF_KEY_BASE_URL, server.baseUrl());
        AppManager.getInstance().init(app);
        return server;
    }

    /** Logs the seeded account in through UserModel, as the login screen does. */
    public static void logIn() throws InterruptedException {
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getUserModel().loginWithPasswordDefaultLang(request, "13800138000", "parent123", "", "obsalin");
        idleUntil(request::isDone);
        if (request.resultCode != 10000) {
            throw new AssertionError("login failed: " + request.resultCode);
        }
    }

    /** Runs the main looper until the condition holds; the network answers on its own threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
