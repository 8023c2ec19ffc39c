/*
 * Receives Xiaomi push callbacks and acts on them only when PushUtil says Xiaomi push is the
 * active service. Pass-through messages are sent on the main thread to PushMessageHandler along
 * with the message id that Xiaomi supplies. Registration and command results both go to
 * processCommandResult, which acts only on the "register" command. On success it saves "mip_" plus
 * the registration id as the "did" preference and polls remote status. Otherwise it calls
 * registerPush again after REFRESH_DID_DELAY, so registration keeps retrying until it succeeds.
 * Notification and permission callbacks only call their superclass methods.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.PushUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Xiao mi push receiver
 *
 */
public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Handler.postDelayed counts in milliseconds, so a failed registration is retried after 60
     * seconds.
     */
    private static final long REFRESH_DID_DELAY = 60000L;

    /**
     * All handling runs on the main thread, so the "did" write and the polling never happen at the
     * same time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private PushMessageHandler messageProcessor = new PushMessageHandler();

    @Override
    public void onReceivePassThroughMessage(final Context context, final MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);

        if (!PushUtil.isMiPush()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                Log.d("MiPushReceiver", message.getContent());
                // Unlike the Huawei receiver, this passes on the message id from the push service
                // itself, so a redelivered message keeps the same id.
                messageProcessor.handlePushMessage(context, message.getMessageId(), message.getContent());
            }
        });
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
    }

    @Override
    public void onReceiveRegisterResult(final Context context, final MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);

        if (!PushUtil.isMiPush()) return;
        // Registration results reach the same code path as other command results.
        processCommandResult(message);
    }

    @Override
    public void onCommandResult(Context context, final MiPushCommandMessage message) {
        super.onCommandResult(context, message);

        if (!PushUtil.isMiPush()) return;
        processCommandResult(message);
    }

    @Override
    public void onRequirePermissions(Context context, String[] strings) {
        super.onRequirePermissions(context, strings);

    }

    /***
     * Handle Command return result
     * @param message results
     */
    private void processCommandResult(final MiPushCommandMessage message) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                String command = message.getCommand();
                // Only "register" is handled; any other command runs no case and does nothing.
                switch (command) {
                    case "register":
                        // A result code of 0 is treated as success. When the code is nonzero, or
                        // the first argument is missing or empty, no break runs inside this block
                        // and control falls through to the retry below.
                        if (message.getResultCode() == 0L) {
                            String regId = null;
                            List<String> args = message.getCommandArguments();
                            if (args != null && args.size() > 0) {
                                regId = args.get(0);
                            }
                            if (!TextUtils.isEmpty(regId)) {
                                String did = "mip_" + regId;
                                PreferenceUtil.putString("did", did);
                                messageProcessor.pollRemoteStatus(did);
                                // Breaking here skips the retry once a registration id has been
                                // saved.
                                break;
                            }
                        }

                        // Postpone and will retry
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The new registration result arrives back in
                                // onReceiveRegisterResult, so a failure repeats this delay and
                                // retry cycle until a registration id is obtained.
                                MiPushClient.registerPush(AppManager.getInstance().getContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                            }
                        }, REFRESH_DID_DELAY);
                        break;
                }
            }
        });



    }
}
