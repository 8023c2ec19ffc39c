/*
 * Shows a screen built from its layout resource and sets its title; it holds no other logic.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.os.Bundle;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class ShortNumberExplainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_number_explain);

        setTitleRes(R.string.short_number_explain_title);
    }
}
