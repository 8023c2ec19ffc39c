// Stand-in for the Umeng analytics SDK (not served by any registry): page resume/pause and error
// reports. There is no analytics server, so nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void reportError(Context context, String error) {
    }
}
