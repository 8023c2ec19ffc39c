package com.obsalin.watch2.Iflytek.UI.Home;

import android.os.Bundle;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;

/**
 * The English learning page of the home grid ("english"), an embedded web page.
 */
public class LearnActivity extends H5Activity {
    private static final String PAGE_URL = "https://watch-help.example/TY_Watch_App_Embed_Page/Main.html?path=english";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.learn);
    }

    @Override
    protected String getPageUrl() {
        return PAGE_URL;
    }
}
