/*
 * Shows the user-service web page and lets its scripts submit feedback natively. The page address
 * comes from the watch skin model's user service info, with factory and product type parameters
 * added only when that info asks for them. The WebView keeps same-host http(s) links inside, opens
 * other links in outside apps and grants geolocation only to origins on the page host. A bridge
 * named app exposes commandFeedback, which posts to the UI thread and runs the same blank check
 * and request flow as the plain feedback screen.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.UserServiceInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.UrlUtil;

public class H5UserServiceActivity extends BaseActivity {
    LoadingDialog loadingDialog;
    WebView webView;
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_user_service);
        setTitleRes(R.string.page_user_service);
        ImageView imageView = findViewById(R.id.iv_right);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5UserServiceActivity.this.finish();
            }
        });
        // The service info and current watch are dereferenced directly; watchInfo is read only
        // when the product type flag is set.
        UserServiceInfo userServiceInfo = AppManager.getInstance().getWatchSkinModel().getUserServiceInfo(this);
        String url = userServiceInfo.getUrl();
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();

        if (userServiceInfo.isAddParamsFactoryType()) {
            url = UrlUtil.appendParam(url, "factory_type", "samplevendor");
        }

        if (userServiceInfo.isAddParamsProductType()) {
            url = UrlUtil.appendParam(url, "product_type", watchInfo.getProductType());
        }

        webView = findViewById(R.id.web_view_user_service);

        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // Host of the final address, computed once and captured by both clients as the host
            // rule.
            final String pageHost = Uri.parse(url).getHost();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String host = Uri.parse(url).getHost();
                    // A same-host https link returns false and loads in place; a mailto: link or
                    // another host goes to an ACTION_VIEW intent, and true is returned even if
                    // starting it fails.
                    if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && host != null
                            && host.equalsIgnoreCase(pageHost)) {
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
                        return true;
                    }
                }

            });
            webView.setWebChromeClient(new WebChromeClient() {
                // Permission is granted only when the origin's host equals the page host and is
                // never remembered; a null pageHost denies every origin.
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // 第一个参数是origin，第二个参数为是否授权（只授权本页面的主机），第三个为是否保存授权结果
                    callback.invoke(origin, pageHost != null && pageHost.equalsIgnoreCase(Uri.parse(origin).getHost()), false);
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            });

            //申请JavaScriptInterface接口回调,第一个参数是回调对象，第二个参数是android对象名称。（如果targetSdkVersion >= 17需要在回调方法前加注解 @JavascriptInterface）
            webView.addJavascriptInterface(new UserServiceJsInterface(H5UserServiceActivity.this), "app");

            // Unlike the help page, this screen sets no cookies before loading.
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks page history first and leaves the activity only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge exposed to scripts as app; WebView calls its method on a background thread, so the
     * work is posted to the UI thread before any dialog is shown.
     */
    private class UserServiceJsInterface {
        Context context;
        UserServiceJsInterface(Context context) {
            this.context = context;
        }

        /**
         * Receives the feedback text from page script and hands it to submitFeedback on the UI
         * thread.
         */
        @JavascriptInterface
        public void commandFeedback(final String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitFeedback(str);
                }
            });
        }
    }

    private void submitFeedback(String str) {
        final String content = str;
        // Whitespace-only text shows the empty-content error and nothing is sent.
        if(TextUtils.isEmpty(content.trim())) {
            ErrorDialogHelper.showErrorResId(this,R.string.feedback_content_is_empty);
            return;
        }
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting){
                    // The returned dialog is kept in the field so the done branch dismisses the
                    // same one.
                    loadingDialog = LoadingDialogHelper.showLoading(H5UserServiceActivity.this,loadingDialog);
                    return;
                } else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On code 10000 the success dialog only dismisses itself, leaving the user on
                    // the web page; other codes show the error with that code.
                    if(request.resultCode == 10000) {
                        new CommonDialog.Builder(H5UserServiceActivity.this).setTitle(R.string.update_notify).setMessage(R.string.feedback_success).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).show();
                    } else {
                        ErrorDialogHelper.showErrorCode(H5UserServiceActivity.this, R.string.feedback_failed,request.resultCode);
                    }
                }
            }
        });
        // This is the same shared-model send call as the plain feedback screen, with the text
        // passed as content.
        AppManager.getInstance().getSharedModel().sendRequest(this,request,content);

    }
}
