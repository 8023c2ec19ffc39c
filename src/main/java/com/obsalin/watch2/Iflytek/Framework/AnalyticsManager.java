package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;

/**
 * Usage statistics. The analytics SDK needs no start-up call here: BaseActivity reports each
 * screen through MobclickAgent.onResume/onPause. init only keeps the context.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private Context context;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
