package com.obsalin.watch2.Iflytek.UI.Shared;

import android.os.Bundle;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Static explanation screen that only sets its layout and title.
 */
public class ShortNumberExplainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427418);

        setTitleRes(2131559424);
    }
}
