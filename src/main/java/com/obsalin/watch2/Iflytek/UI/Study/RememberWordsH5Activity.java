package com.obsalin.watch2.Iflytek.UI.Study;

import android.os.Bundle;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;

/**
 * The recite-words page of the home grid ("recite_words"), an embedded web page like the learning
 * achievement page.
 */
public class RememberWordsH5Activity extends H5Activity {
    private static final String PAGE_URL = "https://watch-help.example/TY_Watch_App_Embed_Page/Main.html?path=recite_words";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.recite_words);
    }

    @Override
    protected String getPageUrl() {
        return PAGE_URL;
    }
}
