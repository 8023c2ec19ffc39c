// Stand-in for the NetEase NIM SDK (not served by any registry): IM login and logout.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {

    /** Succeeds with the given info when account and token are non-empty, else fails with 302. */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
