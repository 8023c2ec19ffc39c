/*
 * Hosts the web-based help and feedback page and bridges it to native features. onCreate appends
 * device, app, watch and user fields as query parameters to the page address, enables JavaScript
 * and DOM storage, and installs a chrome client for progress, titles and file picking. A web view
 * client keeps same-host http(s) links inside and hands the rest to outside apps. Cookies with the
 * user token and watch id are set before the page loads, page scripts reach the activity through a
 * bridge named android_native, and back navigation walks page history first.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Helper.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class H5HelpAndFeedBackActivity extends BaseActivity {
    private WebView webView;
    /**
     * Base page address; onCreate reassigns it with appended parameters, and both the host check
     * in shouldOverrideUrlLoading and the cookie calls read the extended value.
     */
    private String url = "https://help-center.example/TY_Watch_App_Embed_Page/Main.html?path=help_feedback";
    private ProgressBar progressBar;
    private TextView titleText;
    private ImageView closeButton;

    /**
     * Maps a page URL to the last usable title it reported, so onPageFinished can restore the
     * header on pages seen before.
     */
    private Map<String, String> pageTitles = new HashMap<>();

    /**
     * Pending callback from the page's file input; at most one is held, and it is cleared once
     * answered in onActivityResult or when the chooser cannot start.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_help_and_feedback);
        setTitleRes(R.string.page_help_and_feedback);
        closeButton = findViewById(R.id.iv_right);
        // Hidden at first because the first page has no history; updateCloseButton shows it after
        // navigation.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each call returns a new string with one more query parameter, appended in this order;
        // the current watch and user are dereferenced directly, so both must exist here.
        url = UrlUtil.appendParam(url,"factory_type","samplevendor");
        url = UrlUtil.appendParam(url,"product_type", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getProductType());
        url = UrlUtil.appendParam(url,"package_name", AppManager.getInstance().getSharedModel().getAppPackageName(this));
        url = UrlUtil.appendParam(url,"version", AppManager.getInstance().getSharedModel().getAppVersion(this));
        url = UrlUtil.appendParam(url,"contact", AppManager.getInstance().getUserModel().getUser().getPhone());
        url = UrlUtil.appendParam(url,"os_version", Build.VERSION.RELEASE);
        url = UrlUtil.appendParam(url,"phone_model", Build.MODEL);


        titleText = findViewById(R.id.h5_title);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        if(webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Mixed content mode exists from API 21; compatibility mode lets the https page load
            // some http resources.
            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the bar is hidden and reset to 0 so the next load starts empty; any
                    // lower value shows the bar at that progress.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                        progressBar.setProgress(newProgress);//设置进度值
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Empty titles and titles that are themselves http(s) addresses are skipped,
                    // so the header never shows a raw address; accepted titles are cached under
                    // the current URL.
                    if (!TextUtils.isEmpty(title) && !URLUtil.isNetworkUrl(title)) {
                        titleText.setText(title);
                        if (!TextUtils.isEmpty(view.getUrl())) {
                            pageTitles.put(view.getUrl(), title);
                        }
                    }
                }


                @TargetApi(21)
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // A new chooser request first answers any pending callback with null,
                    // releasing the earlier page input with no files before the new callback is
                    // stored.
                    if (H5HelpAndFeedBackActivity.this.filePathCallback != null) {
                        H5HelpAndFeedBackActivity.this.filePathCallback.onReceiveValue(null);
                        H5HelpAndFeedBackActivity.this.filePathCallback = null;
                    }
                    H5HelpAndFeedBackActivity.this.filePathCallback = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        // 44 is the request code that onActivityResult matches to deliver the
                        // picked files.
                        startActivityForResult(intent, 44);
                    } catch (ActivityNotFoundException e) {
                        H5HelpAndFeedBackActivity.this.filePathCallback = null;
                        Toast.makeText(H5HelpAndFeedBackActivity.this, "Cannot Open File Chooser", Toast.LENGTH_SHORT).show();
                        // After clearing the field, returning false tells WebView this handler
                        // will not call the callback.
                        return false;
                    }
                    return true;
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String host = Uri.parse(url).getHost();
                    // Only http(s) links whose host matches the page host, ignoring case, stay in
                    // the WebView; a tel: link or a link to another host goes to an outside
                    // ACTION_VIEW intent, and failing to start it is only logged.
                    if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && host != null
                            && host.equalsIgnoreCase(Uri.parse(H5HelpAndFeedBackActivity.this.url).getHost())) {
                        return false;
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // true is returned even when the intent failed, so the WebView never loads
                        // such a link itself.
                        return true;
                    }
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Reapplies the title cached for this URL, so the header follows back
                    // navigation to earlier pages.
                    String title = pageTitles.get(url);
                    if (!TextUtils.isEmpty(title)) {
                        titleText.setText(title);
                    }
                    updateCloseButton();
                }
            });

            //申请JavaScriptInterface接口回调,第一个参数是回调对象，第二个参数是android对象名称。（如果targetSdkVersion >= 17需要在回调方法前加注解 @JavascriptInterface）
            webView.addJavascriptInterface(new HelpJsInterface(H5HelpAndFeedBackActivity.this), "android_native");

            // Cookies are set before loadUrl so the first page request already carries them.
            syncCookies();
            webView.loadUrl(url);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
    }

    /**
     * Sets token and watchid cookies for the page address from the current user and watch;
     * CookieSyncManager is also created and synced, which older Android versions need to persist
     * cookies.
     */
    public void syncCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        //允许保存/更新cookie
        cookieManager.setAcceptCookie(true);
        //设置h5要求传入的cookie
        cookieManager.setCookie(url, "token=" + AppManager.getInstance().getUserModel().getUser().getToken());
        cookieManager.setCookie(url, "watchid=" + AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        CookieSyncManager.getInstance().sync();
    }

    private void updateCloseButton() {
        if (webView.canGoBack()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and leaves the activity only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    private class HelpJsInterface {
        Context context;
        HelpJsInterface(Context context) {
            this.context = context;
        }

        // commandLocalLogout 统一本地退出
        @JavascriptInterface
        public void commandLocalLogout() {
            H5HelpAndFeedBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The session is cleared before the tracked activities are finished and the
                    // login screen is started.
                    AppManager.getInstance().getUserModel().clearSession();
                    ActivityTracker.finishAll();
                    Intent intent = new Intent(H5HelpAndFeedBackActivity.this, UserLoginActivity.class);
                    startActivity(intent);
                }
            });
        }

// setDisableAutoLockScreen 是否禁止手机锁屏
        @JavascriptInterface
        public void setDisableAutoLockScreen(final boolean disable) {
            H5HelpAndFeedBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // FLAG_KEEP_SCREEN_ON holds only while this window is visible; passing false
                    // clears it again.
                    if (disable) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });

        }

        // jumpSystemSetting 跳转到应用设置或者系统设置页面
        @JavascriptInterface
        public void jumpSystemSetting(final String json){
            H5HelpAndFeedBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = JSON.parseObject(json);
                    // A null parse result ends the call without opening any settings page.
                    if (obj == null) {
                        return;
                    }
                    String phoneType = obj.getString("phoneType");
                    // getIntValue yields 0 when jumpType is missing, and a missing phoneType is
                    // switched on as an empty string, which falls to default.
                    int jumpType = obj.getIntValue("jumpType");
                    switch (phoneType == null ? "" : phoneType) {
                        case "HW":
                            openAppDetailsSettings();
                            break;
                        case "MI":
                            openAppDetailsSettings();
                            break;
                        case "OPPO":
                            openAppDetailsSettings();
                            break;
                        case "SAM":
                            openAppDetailsSettings();
                            break;
                        case "OP":
                            openAppDetailsSettings();
                            break;
                        case "MZ":
                            openAppDetailsSettings();
                            break;
                        case "VIVO":
                            // Only the VIVO case reads jumpType: 4 opens the general settings page
                            // and any other value opens app details, for example
                            // {"phoneType":"VIVO","jumpType":1}.
                            if (jumpType == 4 ) {
                                openSystemSettings();
                            } else {
                                openAppDetailsSettings();
                            }
                            break;
                        // APPLE and unrecognised phone types open nothing.
                        case "APPLE":
                        default:
                            break;
                    }
                }
            });
        }

        @JavascriptInterface
        public void  setHelpAndFeedbackUnReadCount(final int count) {
            H5HelpAndFeedBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any positive count marks feedback as unread; zero or a negative count clears
                    // the mark.
                    if (count > 0) {
                        AppManager.getInstance().getUserModel().setFeedbackUnread(true);
                    } else {
                        AppManager.getInstance().getUserModel().setFeedbackUnread(false);
                    }
                }
            });

        }
    }


    // 打开系统设置页
    private void openSystemSettings() {
        // If the settings screen cannot start, a toast is shown instead of the exception
        // propagating.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this,R.string.unable_open_setting, Toast.LENGTH_SHORT).show();
        }

    }

    // 打开本应用的详情设置页，失败时改开系统设置页
    private void openAppDetailsSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The data URI has the form package:<this package>, which points at this app's own
            // details page.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            openSystemSettings();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only results for request 44 with a pending callback are delivered. A cancelled pick
            // goes through parseResult, which yields null, so the page still gets an answer, and
            // clearing the field afterwards lets the next chooser start fresh.
            if (requestCode != 44 || filePathCallback == null) {
                return;
            }
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }
}
