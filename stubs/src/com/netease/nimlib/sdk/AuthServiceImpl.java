// Stand-in for the NetEase NIM SDK (not served by any registry): login, logout and the
// online-status observers. Results are posted to the main looper, as the IM server's answer
// would arrive there.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.ArrayList;
import java.util.List;

final class AuthServiceImpl implements AuthService, AuthServiceObserver {

    /** Answer to a login whose account or token is empty. */
    static final int CODE_BAD_ACCOUNT = 302;

    private final List<Observer<StatusCode>> onlineStatusObservers = new ArrayList<>();
    private StatusCode status = StatusCode.UNLOGIN;

    StatusCode getStatus() {
        return status;
    }

    @Override
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        final LoginFuture future = new LoginFuture();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info != null && !TextUtils.isEmpty(info.getAccount())
                        && !TextUtils.isEmpty(info.getToken())) {
                    setStatus(StatusCode.LOGINED);
                    future.succeed(info);
                } else {
                    setStatus(StatusCode.UNLOGIN);
                    future.fail(CODE_BAD_ACCOUNT);
                }
            }
        });
        return future;
    }

    @Override
    public void logout() {
        setStatus(StatusCode.UNLOGIN);
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!onlineStatusObservers.contains(observer)) {
                onlineStatusObservers.add(observer);
            }
        } else {
            onlineStatusObservers.remove(observer);
        }
    }

    /** A change of state is told to every online-status observer. */
    private void setStatus(StatusCode newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        for (Observer<StatusCode> observer : new ArrayList<>(onlineStatusObservers)) {
            observer.onEvent(newStatus);
        }
    }

    /** Keeps the answer until a callback is set, so setCallback may come before or after it. */
    private static final class LoginFuture implements AbortableFuture<LoginInfo> {
        private RequestCallback<LoginInfo> callback;
        private boolean done;
        private LoginInfo result;
        private int code;

        @Override
        public void setCallback(RequestCallback<LoginInfo> callback) {
            this.callback = callback;
            if (done) {
                deliver();
            }
        }

        void succeed(LoginInfo info) {
            done = true;
            result = info;
            deliver();
        }

        void fail(int failCode) {
            done = true;
            code = failCode;
            deliver();
        }

        private void deliver() {
            RequestCallback<LoginInfo> target = callback;
            if (target == null) {
                return;
            }
            callback = null;
            if (result != null) {
                target.onSuccess(result);
            } else {
                target.onFailed(code);
            }
        }
    }
}
