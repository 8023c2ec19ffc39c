// Stand-in for the iFlytek speech SDK (not served by any registry): createUtility, which the app
// calls once at start. The utility keeps its context and parameter string; no speech engine runs.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(context, params);
    }
}
