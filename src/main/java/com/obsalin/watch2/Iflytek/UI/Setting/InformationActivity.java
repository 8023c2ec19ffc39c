/*
 * Shows the about page's layout and title and looks up its web view, but loads no content and sets
 * no clients.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class InformationActivity extends BaseActivity {
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        setTitleRes(R.string.login_agent_about);

        webView = findViewById(R.id.web_view_information);
    }
}
