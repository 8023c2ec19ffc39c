/*
 * Shows one repair order's web page in a WebView, loaded from the URL passed as INTENT_KEY_URL,
 * with JavaScript and DOM storage on. The Chrome client drives the progress bar and caches page
 * titles by URL. The view client routes every link itself. After each page finishes, it restores a
 * cached title and shows the title-bar back icon only while the WebView has history. The system
 * back key walks that history before leaving the activity.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.HashMap;
import java.util.Map;

public class RepairOrderDetailH5Activity extends BaseActivity {
    private ImageView backButton;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Maps a page URL to the last non-URL title received for it; onPageFinished reads it back.
     */
    private Map<String, String> titleCache = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_order_detail_h5);
        setTitle("");

        backButton = findViewById(R.id.left_icon);
        // The icon finishes the activity rather than going back in web history; updateBackButton
        // shows it only once there is history.
        backButton.setVisibility(View.GONE); // 默认隐藏，网页可后退时显示
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepairOrderDetailH5Activity.this.finish();
            }
        });

        final TextView titleView = findViewById(R.id.title);
        final String url = getIntent().getStringExtra("INTENT_KEY_URL");
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        if (webView != null) {
            WebSettings settings = webView.getSettings();

            //允许js执行
            settings.setJavaScriptEnabled(true);
            //开启DOM存储
            settings.setDomStorageEnabled(true);
            // 允许HTTPS页面加载HTTP图片等被动内容，不加载HTTP脚本
            if (Build.VERSION.SDK_INT >= 21) {
                // setMixedContentMode exists only from API 21, so older versions keep the WebView
                // default.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the bar is hidden and reset to 0, so the next load starts from empty.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE); //加载完网页进度条消失
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    // 设置标题，忽略以url作为的标题
                    if (!TextUtils.isEmpty(title) &&
                            !URLUtil.isNetworkUrl(title)) {
                        // Titles that are empty or are themselves http(s) URLs are skipped,
                        // leaving the previous title on screen.
                        titleView.setText(title);
                        // 按页面url缓存标题
                        if (!TextUtils.isEmpty(view.getUrl())) {
                            // Keyed by view.getUrl(), which onPageFinished later looks up with its
                            // url argument; a page with no URL is shown but not cached.
                            titleCache.put(view.getUrl(), title);
                        }
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    final Activity activity = RepairOrderDetailH5Activity.this;
                    // Returns true in every branch, so the WebView never follows a link on its
                    // own. Alipay schemes go to an external app, and http(s) links ending in "apk"
                    // go to a system view intent. Other http(s) links are loaded again in this
                    // WebView, and any other scheme is dropped.
                    if (!url.startsWith("alipays:") && !url.startsWith("alipay")) { // 非支付宝支付
                        if (url.startsWith("http") || url.startsWith("https")) {// http或https协议
                            if (url.endsWith("apk")) {// apk应用，启动安装应用
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } else {// 默认网页浏览的方式
                                view.loadUrl(url);
                            }
                        }
                    } else {
                        // startActivity throws when no app handles the Alipay URI; the catch then
                        // shows a dialog whose download button opens the Alipay download page
                        // externally.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            new CommonDialog.AlertDialogBuilder(activity)
                                    .setTitle(R.string.prompt)
                                    .setMessage(R.string.alipay_not_install_hint)
                                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Uri alipayUri = Uri.parse("https://d.alipay.com");
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUri));
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                        }
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // 页面加载完成，设置标题
                    String oldTitle = titleCache.get(url);
                    // Restores the title cached for this URL, which covers pages reached through
                    // history where no new title arrives; with no cached entry, the current title
                    // stays.
                    if (!TextUtils.isEmpty(oldTitle)) {
                        titleView.setText(oldTitle);
                    }

                    // Runs after every finished load, so the back icon follows the WebView's
                    // history.
                    updateBackButton();
                }
            });

            webView.loadUrl(url);
        }
    }

    /**
     * 根据页面加载情况更新UI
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
        // Walks back through web history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
