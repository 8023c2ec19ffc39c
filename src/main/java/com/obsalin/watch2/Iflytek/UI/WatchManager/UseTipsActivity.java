/*
 * Loads the use-tips image from INTENT_KEY_URL into the ImageView with Glide. The done button
 * clears the "need use tips" flag of the watch in INTENT_KEY_WATCH_ID, then returns to
 * MainActivity and closes this screen.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

/**
 * Shows the watch's use-tips image (INTENT_KEY_URL). Its button marks the tips of the watch
 * (INTENT_KEY_WATCH_ID) as seen, so MainActivity does not offer them again, and goes on to
 * MainActivity.
 */
public class UseTipsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_tips);
        setTitleRes(R.string.use_tips_title);

        final String watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        ImageView tipsImage = findViewById(R.id.iv_use_tips);
        Glide.with(this).load(getIntent().getStringExtra("INTENT_KEY_URL")).into(tipsImage);

        findViewById(R.id.btn_use_tips_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a watch id nothing is marked as seen, but the button still goes on to
                // MainActivity.
                if (watchId != null) {
                    AppManager.getInstance().getWatchManagerModel().setNeedWatchUseTips(watchId, false);
                }
                Intent intent = new Intent(UseTipsActivity.this, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task,
                // closing the activities above it, instead of starting a second one; finish then
                // closes this screen too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
