// Stand-in for the Huawei HMS agent (not served by any registry): init, connect and the push
// token request. The phone services it talks to are not present here, so connect and getToken
// answer their handler at once with a non-zero failure code.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {

    /** The answer when the device has no mobile services to connect to. */
    private static final int RESULT_NO_SERVICE = -1;

    private static Application application;

    private HMSAgent() {
    }

    public static void init(Application application) {
        HMSAgent.application = application;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (handler != null) {
            handler.onConnect(RESULT_NO_SERVICE);
        }
    }

    public static final class Push {

        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            if (handler != null) {
                handler.onResult(RESULT_NO_SERVICE);
            }
        }
    }
}
