/*
 * Hosts a WebView page for the watch's extension apps inside a native title bar. Before the first
 * load it adds factory and product parameters to the page address and sets token and watch-id
 * cookies for it. The WebChromeClient drives the progress bar and records page titles per URL, and
 * the WebViewClient restores those titles and shows the back button only while the WebView has
 * history. The page calls back through a JavaScript interface named "android_native", whose two
 * methods run on the UI thread and act only when the current URL has the same origin as pageUrl.
 * Right-hand title buttons configured by the page send their "tcwatch" URIs to handleUri, which
 * opens pages or evaluates a script function.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.FlexibleH5Activity;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Helper.UrlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AppStoreH5Activity extends BaseActivity{
    private ProgressBar progressBar;
    private WebView webView;
    private ImageView backButton;
    private TextView titleView;

    private TextView firstRightButton;
    private TextView secondRightButton;

    /**
     * Maps a page URL to the last usable title received for it, so onPageFinished can put that
     * title back when the page is shown again.
     */
    private Map<String, String> pageTitles = new HashMap<>();

    /**
     * Base page address; onCreate appends parameters to it, and the result is used as the cookie
     * URL, the first load URL and the origin reference for isTrustedPage.
     */
    private String pageUrl = "https://watchhelp.example/Watch_App_Embed_Page/Main.html?path=app_store";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_store_h5);
        setTitleRes(R.string.local_app_info_extend_app);

        backButton = findViewById(R.id.btn_title_back);
        // Hidden at first; refreshBackButton shows it only while the WebView has history to go
        // back to.
        backButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStoreH5Activity.this.finish();
            }
        });

        // The parameters are appended before setSessionCookies and loadUrl run, so the cookies and
        // the load both use the final address.
        pageUrl = UrlUtil.appendParam(pageUrl, "factory_type", "watchvendor");
        pageUrl = UrlUtil.appendParam(pageUrl, "product_type", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getProductType());

        titleView = findViewById(R.id.tv_title);
        firstRightButton = findViewById(R.id.btn_title_first_right);
        secondRightButton = findViewById(R.id.btn_title_second_right);

        progressBar = findViewById(R.id.pb_progress_bar);
        webView = findViewById(R.id.wv_content);
        if (webView != null) {
            WebSettings mWebSettings = webView.getSettings();
            // 支持js
            mWebSettings.setJavaScriptEnabled(true);
            // 必须开启 Dom Storage 缓存功能, 支持 Local Storage.
            mWebSettings.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= 21) {
                //允许HTTPS页面加载HTTP图片等被动内容，不加载HTTP脚本
                mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.setWebChromeClient(new WebChromeClient() {
                //监听网页加载进度
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the bar is hidden and reset to 0; any lower value shows the bar at
                    // that progress.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }

                //监听网页标题
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Empty titles and titles that are themselves http or https URLs are skipped,
                    // so the title bar keeps its previous text in those cases.
                    if (!TextUtils.isEmpty(title) && !URLUtil.isNetworkUrl(title)) {
                        titleView.setText(title);

                        // A title is only cached when the WebView reports a URL to key it under.
                        if (!TextUtils.isEmpty(view.getUrl())) {
                            pageTitles.put(view.getUrl(), title);
                        }
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Puts back the title recorded for this URL, so a page reached again through
                    // history shows its own title.
                    String cacheTitle = pageTitles.get(url);
                    if (!TextUtils.isEmpty(cacheTitle)) {
                        titleView.setText(cacheTitle);
                    }

                    // Runs after every finished load because the history, and so canGoBack,
                    // changes with each navigation.
                    refreshBackButton();
                }
            });
            // Page scripts reach the JsBridge methods marked @JavascriptInterface through the
            // global name "android_native".
            webView.addJavascriptInterface(new JsBridge(this), "android_native");


            // Cookies are set before loadUrl so the first request for the page already carries
            // them.
            setSessionCookies();

            webView.loadUrl(pageUrl);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
    }

    public void setSessionCookies() {
        // createInstance must be called before CookieSyncManager.getInstance() below, which would
        // otherwise throw.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Both cookies are set for the final pageUrl, so they go with requests the cookie manager
        // matches to that address.
        cookieManager.setCookie(pageUrl, "token=" + AppManager.getInstance().getUserModel().getUser().getToken());
        cookieManager.setCookie(pageUrl, "watchid=" + AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        CookieSyncManager.getInstance().sync();
    }

    private void refreshBackButton() {
        if (webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key first steps back through the WebView's history, and closes the activity
        // only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only URIs with the "tcwatch" scheme are handled, and the host names the command. Unknown
     * commands and other schemes do nothing.
     */
    private void handleUri(String jumpUrl) {
        String funcName = null;

        Uri uri = Uri.parse(jumpUrl);
        String realcmd = uri.getHost();
        if (Objects.equals(uri.getScheme(), "tcwatch") && realcmd != null) {
            // 在这里对uri进行处理
            switch (realcmd) {
                // Opens the "url" query value in FlexibleH5Activity, passed under the extra key
                // "INTENT_KEY_URL".
                case "open_webview_in_app": {
                    Intent intent = new Intent(this, FlexibleH5Activity.class);
                    String url = uri.getQueryParameter("url");
                    intent.putExtra("INTENT_KEY_URL", url);
                    startActivity(intent);
                    break;
                }
                case "open_webview_out_of_app": {
                    String targetUrl = uri.getQueryParameter("url");
                    // Hands the "url" query value to any app that handles ACTION_VIEW. A failure
                    // such as no matching activity is caught and printed, so the page stays open.
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                        startActivity(in);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    break;
                }
                case "evaluate_js": {
                    funcName = uri.getQueryParameter("func_name");
                    // Builds a call with no arguments from the func_name query value. Example:
                    // func_name=refresh gives "javascript:refresh()", which runs in the current
                    // page and ignores the result.
                    String url = "javascript:" + funcName + "()";
                    webView.evaluateJavascript(url, null);
                    break;
                }
                default:
                    //其他命令不处理
                    break;
            }
        }
    }

    /**
     * 判断当前加载的页面是否与页面链接同源
     */
    private boolean isTrustedPage() {
        // Compares the WebView's current URL with pageUrl using UrlUtil.isSameOrigin; both bridge
        // methods return without effect when this is false.
        return UrlUtil.isSameOrigin(webView.getUrl(), pageUrl);
    }

    private class JsBridge {
        Context hostContext;

        JsBridge(Context context) {
            hostContext = context;
        }

        /**
         * Sets up the two right-hand title buttons from a JSON array of objects with "title" and
         * "url"; a click sends that object's url to handleUri.
         */
        @JavascriptInterface
        public void setNavigationBarOfRightButtons(final String json) {
            // Bridge methods are called on a WebView background thread, so all work, including the
            // webView.getUrl() inside isTrustedPage, is moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    JSONArray jsonArray = null;
                    // A parse failure is printed and leaves jsonArray null, which the next branch
                    // handles by hiding both buttons.
                    try {
                        jsonArray = JSONArray.parseArray(json);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    if (jsonArray == null) {
                        firstRightButton.setVisibility(View.GONE);
                        secondRightButton.setVisibility(View.GONE);
                    } else if (jsonArray.size() == 1) {
                        // With one element, only the first button is shown. The second is hidden
                        // so a button from an earlier call does not stay on screen.
                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                        firstRightButton.setVisibility(View.VISIBLE);
                        firstRightButton.setText(jsonObject.getString("title"));
                        firstRightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleUri(jsonObject.getString("url"));
                            }
                        });

                        secondRightButton.setVisibility(View.GONE);
                    } else if (jsonArray.size() == 2) {
                        // With two elements, element 0 goes to the first button and element 1 to
                        // the second.
                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                        firstRightButton.setVisibility(View.VISIBLE);
                        firstRightButton.setText(jsonObject.getString("title"));
                        firstRightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleUri(jsonObject.getString("url"));
                            }
                        });

                        final JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                        secondRightButton.setVisibility(View.VISIBLE);
                        secondRightButton.setText(jsonObject1.getString("title"));
                        secondRightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleUri(jsonObject1.getString("url"));
                            }
                        });
                    } else {
                        // An empty array or one with more than two elements hides both buttons.
                        firstRightButton.setVisibility(View.GONE);
                        secondRightButton.setVisibility(View.GONE);
                    }



                }
            });

        }

        /**
         * Logs the user out locally from the page: the session is cleared, the tracked activities
         * are finished and the login screen is started.
         */
        @JavascriptInterface
        public void commandLocalLogout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    //退出登录
                    AppManager.getInstance().getUserModel().clearSession();
                    // All tracked activities are finished before the login screen starts, so the
                    // back key cannot return to screens from the cleared session.
                    ActivityTracker.finishAll();
                    Intent intent = new Intent(AppStoreH5Activity.this, UserLoginActivity.class);
                    startActivity(intent);

                }
            });
        }

    }
}
