/*
 * Receives Huawei push callbacks and acts on them only when PushUtil says Huawei push is the
 * active service. Each message payload is parsed as JSON on the main thread and its "content"
 * field is passed to PushMessageHandler under a freshly generated id. A received token is saved as
 * the "did" preference with an "hwp_" prefix, and remote status is then polled for it. An empty
 * token instead schedules one re-initialisation and token request a minute later.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.obsalin.watch2.Iflytek.Helper.FileLogger;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PushUtil;

import java.util.UUID;

/**
 * Huawei push receiver
 *
 */
public class HWPushReceiver extends PushReceiver {

    /**
     * Posting to the main looper runs every callback's work on the main thread, one after another.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private PushMessageHandler pushMessageHandler = new PushMessageHandler();


    @Override
    public void onPushMsg(final Context context, final byte[] payload, String tag) {
        super.onPushMsg(context, payload, tag);

        // Huawei callbacks can still arrive when another push service is active, so they are
        // ignored here to avoid handling messages twice.
        if (!PushUtil.isHuaweiPush()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                // Parse message
                String msgStr = "";
                try {
                    // If the payload cannot be parsed, msgStr keeps its initial value and is still
                    // forwarded below.
                    JSONObject msg = JSONObject.parseObject(new String(payload));
                    msgStr = msg.getString("content");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("HWPushReceiver", msgStr);
                // The payload supplies no message id, so each delivery gets a new random one. A
                // message delivered twice therefore reaches the handler under two different ids.
                String msgId = UUID.randomUUID().toString();
                pushMessageHandler.handlePushMessage(context, msgId, msgStr);
            }
        });
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }

    @Override
    public void onToken(Context context, final String token) {
        super.onToken(context, token);

        if (!PushUtil.isHuaweiPush()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Save HW token locally
                if (!TextUtils.isEmpty(token)) {
                    // The prefix marks the device id as coming from Huawei push, matching the
                    // "mip_" prefix the Xiaomi receiver uses under the same "did" key.
                    String did = "hwp_" + token;
                    PreferenceUtil.putString("did", did);

                    pushMessageHandler.pollRemoteStatus(did);
                }
                else {
                    // Postpone to get the token
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Re-initialises the agent and asks for a token again after the
                            // 60-second delay. onResult only reports a result code, and any
                            // nonzero code is written to the file log.
                            HMSAgent.init((Application) AppManager.getInstance().getContext());
                            HMSAgent.Push.getToken(new GetTokenHandler() {
                                @Override
                                public void onResult(int rst) {
                                    Log.d("HWPush", "getToken: " + rst);
                                    if (rst != 0) {
                                        FileLogger.log("HWPush", "getToken rst:" + rst);
                                    }
                                }
                            });
                        }
                    }, 60000);
                }
            }
        });
    }
}
