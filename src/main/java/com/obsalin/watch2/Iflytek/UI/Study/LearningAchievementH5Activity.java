/*
 * Hosts a single learning-achievement web page inside a WebView and lets that page drive parts of
 * the native screen. onCreate first builds the page address with vendor and product parameters. It
 * then stores the user's token and the current watch id as cookies for that address, wires
 * progress, title, error and back-navigation handling, registers a JavaScript bridge named
 * android_native, and loads the page. The WebView callbacks change loadState only for the exact
 * pageUrl string, and updateErrorView swaps the WebView for the error layout based on that state.
 * Bridge calls are posted to the UI thread and act only while the current page shares pageUrl's
 * origin; they configure two header buttons routed through handleSchemeUrl, log the user out
 * locally, or save a base64 image and offer WeChat and QQ share targets.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Base64;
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
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.SharedModel;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomShareDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomToast;
import com.obsalin.watch2.Iflytek.UI.Shared.FlexibleH5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LocalSessionCleaner;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;
import com.obsalin.watch2.Iflytek.Utility.Share.ShareHelper;
import com.obsalin.watch2.Iflytek.Helper.UrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Shared state lives in the fields at the end of the class: the views found in onCreate, pageUrl,
 * the title cache, loadState and the lazily created share APIs.
 */
public class LearningAchievementH5Activity extends BaseActivity {

    /**
     * The order of setup matters: pageUrl must be complete before syncCookies and loadUrl run,
     * because the cookies, every URL equality check and the origin check all use that same string.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_achievement_h5);

        //标题
        this.setTitleRes(R.string.learning_achievement);
        // The back arrow starts hidden and is shown by updateBackButton only once the WebView has
        // history.
        backButton = findViewById(R.id.title_bar_back);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the arrow closes the activity rather than stepping back one page, unlike
                // the system back key handled in onBackPressed.
                finish();
            }
        });

        //参数准备
        pageUrl = UrlUtil.appendParam(pageUrl, "factory_type", "example_vendor");
        // Appending the parameters replaces pageUrl itself, so the callbacks that compare a URL
        // with pageUrl match only the address carrying both parameters, in whatever form
        // UrlUtil.appendParam produces.
        pageUrl = UrlUtil.appendParam(pageUrl, "product_type", AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getProductType());

        //标题
        titleView = findViewById(R.id.activity_learning_achievement_h5_title);
        //顶部按钮
        leftButton = findViewById(R.id.activity_learning_achievement_h5_left_button);
        rightButton = findViewById(R.id.activity_learning_achievement_h5_right_button);
        //进度条
        progressBar = findViewById(R.id.activity_learning_achievement_h5_progress);
        //网页加载失败布局
        errorLayout = findViewById(R.id.layout_group_common_error);
        errorText = findViewById(R.id.group_common_error_info);
        // The retry button is kept only as a local, because its listener is its sole use.
        Button errorRetry = findViewById(R.id.group_common_error_retry1);
        //网页加载失败重试按钮
        errorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The LOADING guard ignores taps while a retry is already running. Setting LOADING
                // also clears a previous ERROR, so onPageFinished can record SUCCESS for the new
                // attempt.
                if (loadState != SharedModel.UrlLoadState.LOADING) {
                    loadState = SharedModel.UrlLoadState.LOADING;
                    webView.loadUrl(pageUrl);
                    // The bar is reset to zero so it starts empty; onProgressChanged makes it
                    // visible again as the new load reports progress.
                    progressBar.setProgress(0);
                }
            }
        });

        //实例化WebView
        webView = findViewById(R.id.activity_learning_achievement_h5_webview);
        // All WebView setup, including cookie sync and the first load, is skipped if the layout
        // has no view with this id.
        if (webView != null) {
            //设置WebView属性
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be on for the page to run and for its calls into the android_native
            // bridge; DOM storage lets the page use local storage.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            //如果服务器在https协议中嵌套http协议，default为不允许，compatibility_mode允许https加载http图片等被动内容
            if (Build.VERSION.SDK_INT >= 21) {
                // Mixed-content mode exists only from API 21, hence the version check; older
                // versions keep the WebView default.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            //设置WebChromeClient
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the bar is hidden and reset to 0 so the next load starts from an
                    // empty bar. Any other value shows the bar at that value; for example, 40
                    // leaves a visible bar at 40.
                    super.onProgressChanged(view, newProgress);
                    //更新进度条状态
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (title != null) {
                        // A title that is itself an http or https address is replaced by an empty
                        // string, so the header shows a blank instead of the raw URL.
                        if (URLUtil.isNetworkUrl(title)) {
                            title = "";
                        }
                        titleView.setText(title);
                        //更新加载的网页标题
                        if (!TextUtils.isEmpty(view.getUrl())) {
                            // Titles are cached by the URL they belong to, so onPageFinished can
                            // reapply them for that URL. A later title for the same URL replaces
                            // the earlier one.
                            titleCache.put(view.getUrl(), title);
                        }
                    }
                }
            });

            //设置WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    //更新标题
                    String title = titleCache.get(url);
                    // The cached title is reapplied on every page finish, which restores the
                    // header when returning to a page loaded earlier. With no cache entry, the
                    // current header text stays.
                    if (title != null) {
                        titleView.setText(title);
                    }
                    //更新返回键
                    updateBackButton();

                    //更新加载状态
                    if (url.equals(pageUrl)) {
                        // loadState is touched only when the finished URL equals pageUrl exactly.
                        // An ERROR set by an error callback during this load is kept, so a failed
                        // load still ends with the error view.
                        if (loadState != SharedModel.UrlLoadState.ERROR) {
                            loadState = SharedModel.UrlLoadState.SUCCESS;
                        }
                        // For example, after onReceivedError stores ERROR with code -2, this call
                        // hides the WebView and shows the error text ending in [-2].
                        updateErrorView();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    //更新加载状态
                    if (failingUrl.equals(pageUrl)) {
                        // Only failures for pageUrl itself change the state; errors for other URLs
                        // leave it alone. The stored code is shown later, when onPageFinished for
                        // pageUrl calls updateErrorView.
                        loadState = SharedModel.UrlLoadState.ERROR;
                        LearningAchievementH5Activity.this.errorCode = errorCode;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The super call applies the WebView's default handling of an SSL error, which
                    // cancels the request.
                    super.onReceivedSslError(view, handler, error);
                    //更新加载状态
                    if (error.getUrl().equals(pageUrl)) {
                        loadState = SharedModel.UrlLoadState.ERROR;
                        // SSL failures carry no integer code in this callback, so the fixed value
                        // 23 is stored and shown in the same bracket form as other codes.
                        LearningAchievementH5Activity.this.errorCode = 23;
                    }
                }
            });

            //添加JavascriptBridge
            webView.addJavascriptInterface(new JavascriptBridge(this), "android_native");

            //同步Cookie
            syncCookies();

            //加载URL
            webView.loadUrl(pageUrl);
            // The bar is shown at 0 right away, before the first progress callback arrives.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
    }

    /**
     * Chooses between the WebView and the error layout purely from loadState. It is called from
     * onPageFinished, and only for pageUrl.
     */
    private void updateErrorView() {
        if (loadState == SharedModel.UrlLoadState.ERROR) {
            //显示空页面
            errorLayout.setVisibility(View.VISIBLE);
            // The code is wrapped in brackets and passed as the format argument of the string
            // resource, so errorCode 23 appears as [23].
            errorText.setText(getString(R.string.request_load_h5_fail_error, "[" + errorCode + ']'));
            // INVISIBLE rather than GONE keeps the WebView's space in the layout while the error
            // layout covers the screen.
            webView.setVisibility(View.INVISIBLE);
        } else {
            // Every state other than ERROR, including READY and LOADING, shows the WebView and
            // hides the error layout.
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断当前加载的页面是否与页面链接同源
     */
    private boolean isTrustedPage() {
        // Compares the WebView's current URL with pageUrl through UrlUtil.isSameOrigin. Each
        // bridge method checks this first and does nothing once the page has moved to another
        // origin. WebView methods such as getUrl must run on the UI thread, which is why the
        // checks sit inside the posted Runnables.
        return UrlUtil.isSameOrigin(webView.getUrl(), pageUrl);
    }

    /**
     * 同步Cookie
     */
    public void syncCookies() {
        // createInstance must run before CookieSyncManager.getInstance, which otherwise throws.
        CookieSyncManager.createInstance(this);
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Each setCookie call stores one name=value pair for pageUrl, so the token and the watch
        // id take two separate calls.
        String tokenCache = "token=" + AppManager.getInstance().getUserModel().getUser().getToken();
        instance.setCookie(pageUrl, tokenCache);
        String watchId = "watchid=" + AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        instance.setCookie(pageUrl, watchId);
        // The sync pushes both cookies to storage before onCreate issues the first loadUrl, so
        // that request can carry them.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 根据当前WebView内容，更新顶部返回按钮
     */
    private void updateBackButton() {
        //更新返回按钮
        if (webView.canGoBack()) {
            // This runs after each finished page, so the arrow appears once there is history to go
            // back to and stays hidden on the first page.
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key walks back through page history first.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The activity is left only when no page history remains.
            super.onBackPressed();
        }
    }

    /**
     * 通过scheme协议地址跳转页面
     *
     * @param url scheme协议地址
     */
    private void handleSchemeUrl(String url) {
        // Handles the URLs attached to the header buttons. Only the tcwatch scheme with a non-null
        // host is acted on; another scheme, a missing host or an unknown host does nothing.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (Objects.equals(scheme, "tcwatch")) {
            if (host != null) {
                switch (host) {
                    case "evaluate_js":
                        //模拟点击事件
                        String func = uri.getQueryParameter("func_name");
                        // Runs the named page function with no arguments; for example,
                        // func_name=refresh evaluates javascript:refresh(). The result callback is
                        // null because the return value is not used.
                        webView.evaluateJavascript("javascript:" + func + "()", null);
                        break;
                    case "open_webview_out_of_app":
                        //打开外部浏览器
                        String outerUrl = uri.getQueryParameter("url");
                        // Any exception from building or starting the external view intent, such
                        // as no app handling the address, is caught and only logged, so the tap
                        // has no visible effect.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(outerUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "open_webview_in_app":
                        //打开内置浏览器
                        String innerUrl = uri.getQueryParameter("url");
                        // The inner page opens in a separate FlexibleH5Activity, which receives
                        // the address under the INTENT_KEY_URL extra; this activity stays
                        // underneath.
                        Intent intent = new Intent(LearningAchievementH5Activity.this, FlexibleH5Activity.class);
                        intent.putExtra("INTENT_KEY_URL", innerUrl);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 将base64图片保存到本地文件，用于分享。
     *
     * @param base64Str base64字符串
     * @return 保存的图片文件
     */
    private File saveBase64Image(String base64Str) {
        //新建空白文件
        File imageFile = createTempImageFile();
        //解码base64字符串并写入指定文件
        try {
            // Expects a data URL of the form prefix,payload and decodes only the element after the
            // first comma; base64 text itself contains no commas. Without a comma, the index
            // access throws and the method returns null.
            String[] splitBase64 = base64Str.split(",");
            byte[] base64 = splitBase64[1].getBytes();
            byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            // If createTempImageFile returned null, opening the stream throws. The catch below
            // turns that into a null result, so callers get one failure value for every error.
            FileOutputStream out = new FileOutputStream(imageFile);
            try {
                out.write(bitmapArray);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure ends here with null. The share entries check for null and show a
            // share-failed toast instead of sharing.
            return null;
        }
        return imageFile;
    }

    /**
     * 创建一个临时文件
     *
     * @return 文件对象
     */
    private File createTempImageFile() {
        // Images go into a Temp directory supplied by SharedModel, which is created on first use.
        File dir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                ErrorToast.show(this, R.string.create_cache_dir_error);
                // If the directory cannot be created, the user sees an error toast and null is
                // returned, which saveBase64Image treats as a failed save.
                return null;
            }
        }
        // The file is only named here; it is created on disk when saveBase64Image opens a stream
        // on it.
        return new File(dir, generateImageName());
    }

    /**
     * 获取文件名称
     *
     * @return 文件名称
     */
    private String generateImageName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text. Names therefore consist of IMG_, eight date digits, an
        // underscore, six time digits and .png, formatted with the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
        return dateFormat.format(date) + ".png";
    }

    /**
     * WebView的JavaScript接口
     */
    private class JavascriptBridge {

        /**
         * Holds the context passed in. onCreate passes the activity itself, which is later used to
         * create the WeChat API and to build the share dialog.
         */
        Context appContext;

        JavascriptBridge(Context context) {
            appContext = context;
        }

        /**
         * The page passes a JSON array describing header buttons, each entry holding a title and a
         * url.
         */
        @JavascriptInterface
        public void setNavigationBarOfRightButtons(final String json) {
            // Bridge methods are invoked on a WebView background thread, so all view work is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    // A parse failure is only logged and leaves the array null, which hides both
                    // buttons, just as an explicit null does.
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = JSONArray.parseArray(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (jsonArray == null) {
                        leftButton.setVisibility(View.GONE);
                        rightButton.setVisibility(View.GONE);
                    } else {
                        // One entry fills only the left button, two entries fill left then right,
                        // and an empty array or more than two entries hides both. For example, a
                        // single entry titled A shows A on the left and hides the right button.
                        if (jsonArray.size() == 1) {
                            final JSONObject jsonObject = jsonArray.getJSONObject(0);
                            leftButton.setVisibility(View.VISIBLE);
                            leftButton.setText(jsonObject.getString("title"));
                            leftButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The url is read from the captured JSON when the button is
                                    // tapped. Each bridge call installs new listeners, so the
                                    // latest JSON wins.
                                    handleSchemeUrl(jsonObject.getString("url"));
                                }
                            });

                            rightButton.setVisibility(View.GONE);
                        } else if (jsonArray.size() == 2) {
                            final JSONObject leftObject = jsonArray.getJSONObject(0);
                            leftButton.setVisibility(View.VISIBLE);
                            leftButton.setText(leftObject.getString("title"));
                            leftButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleSchemeUrl(leftObject.getString("url"));
                                }
                            });
                            final JSONObject rightObject = jsonArray.getJSONObject(1);
                            rightButton.setVisibility(View.VISIBLE);
                            rightButton.setText(rightObject.getString("title"));
                            rightButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleSchemeUrl(rightObject.getString("url"));
                                }
                            });
                        } else {
                            leftButton.setVisibility(View.GONE);
                            rightButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        /**
         * Lets the page trigger a local logout, subject to the same-origin check.
         */
        @JavascriptInterface
        public void commandLocalLogout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    //本地注销当前用户
                    AppManager.getInstance().getUserModel().clearSession();
                    //清除本地会话数据
                    LocalSessionCleaner.clean();
                    //跳转到登录页
                    Intent intent = new Intent(LearningAchievementH5Activity.this, UserLoginActivity.class);
                    // The login screen is started on top of this one; this activity is not
                    // finished here.
                    startActivity(intent);
                }
            });
        }

        /**
         * Receives JSON holding an img data URL and a scenes array of target numbers. It saves the
         * image, then builds one dialog entry per recognised scene.
         */
        @JavascriptInterface
        public void shareImage(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    //保存本地图片
                    final File file = saveBase64Image(jsonObject.getString("img"));
                    JSONArray scenesArray = jsonObject.getJSONArray("scenes");
                    List<CustomShareDialog.ShareItem> data = new ArrayList<>();
                    // Scene numbers map to targets: 1 is WeChat chat, 3 WeChat moments, 0 QQ and 2
                    // QZone; other numbers add nothing. Entries follow the array order, so scenes
                    // [3,1] list moments before chat.
                    for (Integer scene : (Iterable<Integer>) (Iterable) scenesArray) {
                        switch (scene) {
                            case 1:
                                data.add(new CustomShareDialog.ShareItem(R.mipmap.ic_share_wechat, getString(R.string.share_wechat_friend), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //隐藏分享对话框
                                        dialog.dismiss();

                                        if (file != null) {
                                            //创建OpenApi
                                            if (wxApi == null) {
                                                // The WeChat API is created and registered on first
                                                // use, then kept in wxApi and shared by both WeChat
                                                // entries.
                                                wxApi = WXAPIFactory.createWXAPI(appContext,
                                                        "YOUR_WECHAT_APP_ID", true);
                                                // 将应用的appId注册到微信
                                                wxApi.registerApp("YOUR_WECHAT_APP_ID");
                                            }
                                            //判断是否安装了微信
                                            boolean isWxInstalled = wxApi.isWXAppInstalled();
                                            // Without WeChat installed, only a toast is shown and
                                            // nothing is shared.
                                            if (!isWxInstalled) {
                                                //未安装微信
                                                CustomToast.create(LearningAchievementH5Activity.this, R.string.share_wechat_not_install).show();
                                            } else {
                                                //分享图片
                                                ShareHelper.shareImageToWeChat(LearningAchievementH5Activity.this, wxApi, file.getAbsolutePath(), SendMessageToWX.Req.WXSceneSession);
                                            }
                                        } else {
                                            // A null file means the save failed, so a share-failed
                                            // toast replaces the share.
                                            CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                        }
                                    }
                                }));
                                break;
                            case 3:
                                // Follows the same flow as scene 1, differing only in icon, label
                                // and the timeline scene passed to ShareHelper.
                                data.add(new CustomShareDialog.ShareItem(R.mipmap.ic_share_wx_timeline, getString(R.string.share_wechat_moments), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //隐藏分享对话框
                                        dialog.dismiss();

                                        if (file != null) {
                                            //创建OpenApi
                                            if (wxApi == null) {
                                                wxApi = WXAPIFactory.createWXAPI(appContext,
                                                        "YOUR_WECHAT_APP_ID", true);
                                                // 将应用的appId注册到微信
                                                wxApi.registerApp("YOUR_WECHAT_APP_ID");
                                            }
                                            //判断是否安装了微信
                                            boolean isWxInstalled = wxApi.isWXAppInstalled();
                                            if (!isWxInstalled) {
                                                //未安装微信
                                                CustomToast.create(LearningAchievementH5Activity.this, R.string.share_wechat_not_install).show();
                                            } else {
                                                //分享图片
                                                ShareHelper.shareImageToWeChat(LearningAchievementH5Activity.this, wxApi, file.getAbsolutePath(), SendMessageToWX.Req.WXSceneTimeline);
                                            }
                                        } else {
                                            CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                        }

                                    }
                                }));
                                break;
                            case 0:
                                data.add(new CustomShareDialog.ShareItem(R.mipmap.ic_share_qq, getString(R.string.share_qq), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //隐藏分享对话框
                                        dialog.dismiss();
                                        if (file != null) {
                                            //创建OpenApi
                                            if (tencentApi == null) {
                                                // The QQ API is created once with the app's
                                                // fileprovider authority, then kept in tencentApi
                                                // and shared by the QQ and QZone entries.
                                                tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID",
                                                        getApplicationContext(), getPackageName() + ".fileprovider");
                                            }
                                            //判断应用是否安装
                                            boolean isWxInstalled = tencentApi.isQQInstalled(LearningAchievementH5Activity.this);
                                            if (!isWxInstalled) {
                                                //未安装QQ
                                                CustomToast.create(LearningAchievementH5Activity.this, R.string.share_qq_not_install).show();
                                            } else {
                                                //分享图片
                                                ShareHelper.shareImageToQQ(LearningAchievementH5Activity.this, tencentApi, file.getAbsolutePath(), new IUiListener() {

                                                    // Only an error reported through this listener gives
                                                    // the user feedback; completion, cancel and warnings
                                                    // are silent.
                                                    @Override
                                                    public void onComplete(Object response) {

                                                    }

                                                    @Override
                                                    public void onError(UiError e) {
                                                        CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }

                                                    @Override
                                                    public void onWarning(int warning) {

                                                    }

                                                }, 2);
                                            }
                                        } else {
                                            CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                        }
                                    }
                                }));
                                break;
                            case 2:
                                // Follows the QQ flow from scene 0, but passes 1 instead of 2 as
                                // the last argument to ShareHelper.shareImageToQQ.
                                data.add(new CustomShareDialog.ShareItem(R.mipmap.ic_share_qzone, getString(R.string.share_qzone), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //隐藏分享对话框
                                        dialog.dismiss();
                                        if (file != null) {
                                            //创建OpenApi
                                            if (tencentApi == null) {
                                                tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID",
                                                        getApplicationContext(), getPackageName() + ".fileprovider");
                                            }
                                            //判断应用是否安装
                                            boolean isWxInstalled = tencentApi.isQQInstalled(LearningAchievementH5Activity.this);
                                            if (!isWxInstalled) {
                                                //未安装QQ
                                                CustomToast.create(LearningAchievementH5Activity.this, R.string.share_qq_not_install).show();
                                            } else {
                                                //分享图片
                                                ShareHelper.shareImageToQQ(LearningAchievementH5Activity.this, tencentApi, file.getAbsolutePath(), new IUiListener() {

                                                    @Override
                                                    public void onComplete(Object response) {

                                                    }

                                                    @Override
                                                    public void onError(UiError e) {
                                                        CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }

                                                    @Override
                                                    public void onWarning(int warning) {

                                                    }

                                                }, 1);
                                            }
                                        } else {
                                            CustomToast.create(LearningAchievementH5Activity.this, R.string.activity_help_and_feedback_share_fail).show();
                                        }
                                    }
                                }));
                                break;
                        }
                    }
                    // If no scene was recognised, no dialog is shown, although the image file has
                    // already been written.
                    if (data.size() > 0) {
                        //弹出分享框
                        CustomShareDialog.ShareDialogBuilder builder = new CustomShareDialog.ShareDialogBuilder(appContext);
                        // Entries are laid out in a vertical grid of four columns, and the dialog
                        // closes on back or on a tap outside it.
                        builder.setLayoutManager(new GridLayoutManager(appContext, 4, GridLayoutManager.VERTICAL, false))
                                .setAdapter(new CustomShareDialog.ShareAdapter(data))
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true);
                        builder.show();
                    }

                }
            });
        }

    }

    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 顶部按钮
     */
    private TextView leftButton;
    /**
     * Filled from the second entry of the header-button JSON; the left button takes the first
     * entry.
     */
    private TextView rightButton;
    /**
     * 顶部返回按钮
     */
    private ImageView backButton;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * WebView
     */
    private WebView webView;
    /**
     * 加载失败布局
     */
    private LinearLayout errorLayout;
    /**
     * 加载失败文字
     */
    private TextView errorText;
    /**
     * 加载失败码
     */
    private int errorCode;

    /**
     * 页面链接
     */
    private String pageUrl = "https://watch-help.example/TY_Watch_App_Embed_Page/Main.html?path=learning_achievement";

    /**
     * 加载的网页标题缓存
     */
    private Map<String, String> titleCache = new HashMap<>();

    /**
     * 页面加载状态
     */
    private SharedModel.UrlLoadState loadState = SharedModel.UrlLoadState.READY;

    /**
     * QQ分享OpenApi
     */
    private Tencent tencentApi;
    /**
     * 微信分享OpenApi
     */
    private IWXAPI wxApi;

}
