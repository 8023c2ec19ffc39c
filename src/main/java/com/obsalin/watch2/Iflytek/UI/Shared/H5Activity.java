/*
 * onCreate sets the title from the intent, enables JavaScript and DOM storage, installs a client
 * that keeps web links inside the view and hands other schemes to the system, and only then loads
 * getPageUrl(). Subclasses can replace the clients after super.onCreate, because webView is set by
 * then. Back first walks the page history before leaving the screen.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * A plain web page: loads INTENT_KEY_URL and shows INTENT_KEY_TITLE in the title bar. The other
 * in-app pages extend it and give their own address through getPageUrl().
 */
public class H5Activity extends BaseActivity {
    /**
     * Set in onCreate and used by subclasses and onBackPressed.
     */
    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);
        setTitle(getIntent().getStringExtra("INTENT_KEY_TITLE"));

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed-content mode is only set from API 21.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                    // False lets the WebView load http and https links itself.
                    return false;
                }
                // Other schemes go to whichever app handles them.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // True in both cases, so the WebView never tries to load a non-web scheme itself.
                return true;
            }
        });

        String url = getPageUrl();
        // With no address the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("INTENT_KEY_URL");
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
