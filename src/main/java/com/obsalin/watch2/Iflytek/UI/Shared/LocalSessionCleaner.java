package com.obsalin.watch2.Iflytek.UI.Shared;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Wipes what the web pages kept of the session after a logout: cookies and web storage.
 */
public class LocalSessionCleaner {

    public static void clean() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Same as clean.
     */
    public static void clear() {
        clean();
    }
}
