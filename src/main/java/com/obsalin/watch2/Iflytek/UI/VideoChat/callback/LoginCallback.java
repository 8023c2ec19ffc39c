package com.obsalin.watch2.Iflytek.UI.VideoChat.callback;

import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The answer to VideoChatManager.login: the video service took the account and token, refused
 * them with a code, or could not be reached.
 */
public interface LoginCallback {
    void onSuccess(LoginInfo loginInfo);

    void onFailed(int code);

    void onException();
}
