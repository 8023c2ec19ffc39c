package com.obsalin.watch2.Iflytek.Framework;

import android.app.Application;

/**
 * The manifest's Application: hands itself to AppManager.init, which needs the Application object.
 */
public class WatchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.getInstance().init(this);
    }
}
