package com.obsalin.watch2.Iflytek.UI.Shared;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The page a web page opens in the app (tcwatch://open_webview_in_app): only INTENT_KEY_URL comes
 * in, so the title is the one the loaded page gives.
 */
public class FlexibleH5Activity extends H5Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title) && !URLUtil.isNetworkUrl(title)) {
                    setTitle(title);
                }
            }
        });
    }
}
