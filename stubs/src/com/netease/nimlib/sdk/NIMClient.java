// Stand-in for the NetEase NIM SDK (not served by any registry): the entry to the IM services.
// Each service interface has one instance; the login state starts at UNLOGIN and changes only
// through AuthService.login and logout.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.MsgServiceObserveImpl;

public final class NIMClient {

    private static AuthServiceImpl authService;
    private static MsgServiceObserveImpl msgServiceObserve;

    private NIMClient() {
    }

    /** The one instance serving the given service interface. */
    public static synchronized <T> T getService(Class<T> serviceClass) {
        if (serviceClass == AuthService.class || serviceClass == AuthServiceObserver.class) {
            return serviceClass.cast(auth());
        }
        if (serviceClass == MsgServiceObserve.class) {
            if (msgServiceObserve == null) {
                msgServiceObserve = new MsgServiceObserveImpl();
            }
            return serviceClass.cast(msgServiceObserve);
        }
        throw new IllegalArgumentException("no IM service " + serviceClass.getName());
    }

    public static synchronized StatusCode getStatus() {
        return auth().getStatus();
    }

    /**
     * Test hook: the state of a fresh process. Not logged in, no observers, no call. Tests that
     * start the app again in the same JVM call this first.
     */
    public static synchronized void reset() {
        authService = null;
        msgServiceObserve = null;
        AVChatManager.reset();
    }

    private static AuthServiceImpl auth() {
        if (authService == null) {
            authService = new AuthServiceImpl();
        }
        return authService;
    }
}
