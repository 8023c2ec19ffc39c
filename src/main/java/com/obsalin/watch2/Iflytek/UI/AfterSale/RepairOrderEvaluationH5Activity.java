package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.SharedModel;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.FlexibleH5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LocalSessionCleaner;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Helper.UrlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RepairOrderEvaluationH5Activity extends BaseActivity {

    /**
     * onCreate appends parameters to this value in place. The page callbacks compare URLs against
     * this field exactly, so it must end up equal to the URL that is loaded.
     */
    private String url = "https://tpwatchhelp-oss.openspeech.cn/TY_Watch_App_Embed_Page/Main.html?path=repair_evaluation";
    private WebView webView;
    private ImageView backButton;
    private TextView titleView;
    private TextView firstButton;
    private TextView secondButton;
    private ProgressBar progressBar;
    /**
     * Lets onPageFinished restore a page's earlier title, for example after goBack, when
     * onReceivedTitle does not fire again.
     */
    private Map<String, String> titleByUrl = new HashMap<>(); //url对应的标题
    private LinearLayout errorLayout;
    private TextView errorText;
    /**
     * Applies only to the main URL. The refresh button moves it to LOADING, onReceivedError and
     * onReceivedSslError move it to ERROR, and onPageFinished moves it to SUCCESS unless it is
     * already ERROR.
     */
    private SharedModel.UrlLoadState loadState = SharedModel.UrlLoadState.READY;
    /**
     * Holds the WebView's error code, or 23 for SSL errors. updateErrorView shows it in brackets.
     */
    private int errorCode;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repair_order_evaluation_h5);
        setTitleRes(R.string.feedback);

        backButton = findViewById(R.id.btn_back_web_view);
        // Hidden at first, then shown by updateBackButton once the WebView has history to go back
        // to.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The work order comes from the "INTENT_KEY_WORK_ORDER" extra. It is appended after
        // factory_type and before provider.
        url = UrlUtil.appendParam(url, "factory_type", "obsalin");
        url = UrlUtil.appendParam(url, "work_order", getIntent().getStringExtra("INTENT_KEY_WORK_ORDER"));
        url = UrlUtil.appendParam(url, "provider", "SFFX");

        titleView = findViewById(R.id.tv_web_view_title);
        firstButton = findViewById(R.id.tv_btn_one);
        secondButton = findViewById(R.id.tv_btn_two);
        progressBar = findViewById(R.id.web_view_progressbar);
        errorLayout = findViewById(R.id.ll_network_error);
        errorText = findViewById(R.id.tv_network_error);
        Button refreshButton = findViewById(R.id.http_error_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a reload started from this button is still in LOADING, so
                // repeated taps do not restart the load.
                if (loadState != SharedModel.UrlLoadState.LOADING) {
                    loadState = SharedModel.UrlLoadState.LOADING;
                    webView.loadUrl(url);
                    progressBar.setProgress(0);
                }
            }
        });

        webView = findViewById(R.id.web_view);
        // If the layout has no web_view, setup stops here, before any client, bridge, cookie or
        // load is set.
        if (webView == null) {
            return;
        }

        // 设置允许WebView使用JavaScript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21. Compatibility mode lets this HTTPS page
        // load some insecure content.
        if(Build.VERSION.SDK_INT >= 21){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A value of 100 means loading is done. The bar is hidden and reset so the next
                // load starts from 0.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                    progressBar.setProgress(0);//0不在显示
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);//设置进度值
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null) {
                    // A title that is itself an http(s) URL is blanked. The empty string is also
                    // what gets cached for that page.
                    if (URLUtil.isNetworkUrl(title)) {
                        title = "";
                    }
                    titleView.setText(title);
                    // The title is cached only when the view has a non-empty current URL to use as
                    // the key.
                    if (!TextUtils.isEmpty(view.getUrl())) {
                        titleByUrl.put(view.getUrl(), title);
                    }
                }
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String title = titleByUrl.get(url);
                if (title != null) {
                    titleView.setText(title);
                }

                updateBackButton();

                // Pages other than the main URL only update the title and back button. For
                // example, a link the user follows never changes loadState or the error panel.
                if (!url.equals(RepairOrderEvaluationH5Activity.this.url)) {
                    return;
                }

                // ERROR is not overwritten here. An error reported during this load stays in
                // effect until the refresh button starts a new load.
                if (loadState != SharedModel.UrlLoadState.ERROR) {
                    loadState = SharedModel.UrlLoadState.SUCCESS;
                }

                // This is the only call to updateErrorView, so the error panel appears or
                // disappears only when the main page finishes.
                updateErrorView();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Errors for any URL other than the main one are ignored, so they never show the
                // error panel.
                if (!failingUrl.equals(RepairOrderEvaluationH5Activity.this.url)) {
                    return;
                }

                loadState = SharedModel.UrlLoadState.ERROR;
                RepairOrderEvaluationH5Activity.this.errorCode = errorCode;

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The super call keeps WebViewClient's default handling, which cancels the load
                // instead of going ahead past the certificate error.
                super.onReceivedSslError(view, handler, error);

                String u = error.getUrl();

                if (!u.equals(RepairOrderEvaluationH5Activity.this.url)) {
                    return;
                }

                loadState = SharedModel.UrlLoadState.ERROR;
                RepairOrderEvaluationH5Activity.this.errorCode = 23;

            }
        });

        // The page's JavaScript reaches the annotated JsBridge methods through the global object
        // named android_native.
        webView.addJavascriptInterface(new JsBridge(this), "android_native");

        // The cookie is set before loadUrl, so the first request for the page already carries the
        // token.
        syncCookies();
        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * For example, errorCode -2 gives the text "[-2]" inside the http_error_with_code string. The
     * WebView is set to INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    private void updateErrorView() {
        if (loadState == SharedModel.UrlLoadState.ERROR) {
            errorLayout.setVisibility(View.VISIBLE);
            String err = "[" + errorCode + "]";
            errorText.setText(getString(R.string.http_error_with_code, err));
            webView.setVisibility(View.INVISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * createInstance has to run before CookieSyncManager.getInstance().sync(). The cookie is
     * scoped to the final page URL, which includes its query parameters.
     */
    public void syncCookies() {
        CookieSyncManager.createInstance(this);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The cookie takes the form token=<user token>. It is set again on each onCreate.
        String token = AppManager.getInstance().getUserModel().getUser().getToken();
        String cookie = "token" + "=" + token;
        cookieManager.setCookie(url, cookie);

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Called after each finished page, so the in-page back button follows the WebView's history.
     */
    private void updateBackButton() {
        if (webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key steps back through web history first. It closes the activity only
        // when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class JsBridge {

        Context context = null;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void setNavigationBarOfRightButtons(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // json是按钮数组，每项含"title"和"url"，url为tcwatch://协议的命令

                    JSONArray jsonArray = null;
                    try {
                        // A parse failure is logged and leaves jsonArray null, which hides both
                        // buttons the same way a null or empty string does.
                        jsonArray = JSONArray.parseArray(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(null == jsonArray){
                        firstButton.setVisibility(View.GONE);
                        secondButton.setVisibility(View.GONE);
                        return;
                    }

                    // Only arrays of exactly one or two entries show buttons. An empty array or
                    // one with three or more entries hides both buttons.
                    if(jsonArray.size() == 1){
                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                        firstButton.setVisibility(View.VISIBLE);
                        firstButton.setText(jsonObject.getString("title"));
                        firstButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The URL is read from the captured entry when the button is
                                // clicked and then sent to handleUrl.
                                handleUrl(jsonObject.getString("url"));
                            }
                        });
                        secondButton.setVisibility(View.GONE);
                    }else if(jsonArray.size() == 2){
                        final JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        firstButton.setVisibility(View.VISIBLE);
                        firstButton.setText(jsonObject1.getString("title"));
                        firstButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleUrl(jsonObject1.getString("url"));
                            }
                        });
                        final JSONObject jsonObject2 = jsonArray.getJSONObject(1);
                        secondButton.setVisibility(View.VISIBLE);
                        secondButton.setText(jsonObject2.getString("title"));
                        secondButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleUrl(jsonObject2.getString("url"));
                            }
                        });
                    }else{
                        firstButton.setVisibility(View.GONE);
                        secondButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void commandLocalLogout(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the user session and local session data, then opens the login screen.
                    // This activity is not finished here.
                    AppManager.getInstance().getUserModel().clearSession();
                    LocalSessionCleaner.clear();
                    Intent intent = new Intent(RepairOrderEvaluationH5Activity.this, UserLoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Acts only on URLs with the tcwatch scheme and a host. evaluate_js calls the named page
     * function with no arguments, open_webview_in_app opens the "url" parameter in
     * FlexibleH5Activity, and open_webview_out_of_app hands it to an external viewer. Other
     * schemes and other hosts are ignored.
     */
    private void handleUrl(String url) {
        //tcwatch://evaluate_js?func_name=someFunc
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (Objects.equals(uri.getScheme(), "tcwatch") && host != null) {
            switch (host) {
                case "evaluate_js":
                    String funcName = uri.getQueryParameter("func_name");
                    // For func_name=someFunc this runs "javascript:someFunc()". If the parameter
                    // is missing, the text becomes "javascript:null()".
                    webView.evaluateJavascript("javascript:" + funcName + "()", null);
                    break;
                case "open_webview_in_app":
                    Intent intent = new Intent(this, FlexibleH5Activity.class);
                    intent.putExtra("INTENT_KEY_URL", uri.getQueryParameter("url"));
                    startActivity(intent);
                    break;
                case "open_webview_out_of_app":
                    // Exceptions here are caught and logged. These include the case where no
                    // installed app can handle the view intent.
                    try {
                        final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));
                        startActivity(intent2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
