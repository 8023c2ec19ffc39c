// Stand-in for the Huawei HMS agent (not served by any registry): the answer to HMSAgent.connect.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    /** 0 means connected; any other value is a failure. */
    void onConnect(int rst);
}
