// Stand-in for the Huawei HMS agent (not served by any registry): the answer to
// HMSAgent.Push.getToken.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    /** 0 means the token request was accepted; any other value is a failure. */
    void onResult(int rtnCode);
}
