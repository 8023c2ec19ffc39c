// Stand-in for the NetEase NIM SDK (not served by any registry): the IM client's login state.
// Only the state the app compares with, and the one it has before login and after logout.
package com.netease.nimlib.sdk;

public enum StatusCode {
    /** Not logged in: before the first login, after a logout or a failed login. */
    UNLOGIN,
    LOGINED;

    /** True when the client is out and will not log itself back in: only a new login helps. */
    public boolean wontAutoLogin() {
        return this == UNLOGIN;
    }
}
