/*
 * Shows the about screen with its title set and opens InformationActivity from the information
 * row's click handler; it keeps no state of its own.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class AboutActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitleRes(R.string.about);
    }

    public void onClickLlInformation(View view){
        startActivity(new Intent(this, InformationActivity.class));
    }
}
