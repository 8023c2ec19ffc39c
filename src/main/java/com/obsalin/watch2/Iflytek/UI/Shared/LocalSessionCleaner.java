package com.obsalin.watch2.Iflytek.UI.Shared;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Wipes what the web pages kept of the session after a local logout: cookies and web storage.
 */
public class LocalSessionCleaner {

    private LocalSessionCleaner() {
    }

    public static void clear() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
    }
}
