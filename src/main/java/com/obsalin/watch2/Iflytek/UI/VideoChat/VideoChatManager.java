/*
 * Connects the app to the NetEase IM and audio/video SDK. It logs in with the video client id and
 * token from the user model, and on success registers an incoming-call observer and two message
 * observers; logout2 removes them again. An incoming call becomes the single current ChatItemInfo
 * and opens VideoChatActivity, unless it repeats the stored call or a call is already running.
 * Call messages are turned into ChatMsgInfo records for the matching group and saved to the shared
 * list model, and change signals go out on this class's subject and the chat model's subject. The
 * other methods place, accept and end calls, build fixed media parameters and pick the text for
 * call states and end codes.
 */
package com.obsalin.watch2.Iflytek.UI.VideoChat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.obsalin.watch2.Iflytek.Helper.FileLogger;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.ChatItemInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.NetCallRecordInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.List;

public class VideoChatManager {

    /**
     * Receives the result of login2: the login info on success, the SDK error code on failure, or
     * nothing when the SDK reports an exception.
     */
    public interface LoginCallback {
        void onSuccess2(LoginInfo loginInfo);

        void onFailed2(int code);

        void onException2();
    }

    /**
     * Emits 0 as a bare "call records changed" signal, from refreshCallState and from
     * msgStatusObserver; the value carries no data.
     */
    private rx.subjects.PublishSubject<Integer> chatChangeSubject = rx.subjects.PublishSubject.create();
    /**
     * Set from outside through setAvChatting. The incoming-call observer checks it, together with
     * the SDK's current chat id, to reject a second call.
     */
    private boolean isAvChatting = false;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built this
     * manager. It runs the one-second display check after an incoming call.
     */
    private Handler handler = new Handler();
    /**
     * Cleared just before VideoChatActivity is started for an incoming call. Unless
     * setVideoChatDisplay(true) is called within 1000 ms, the delayed check records an abnormal
     * display.
     */
    private boolean isVideoChatDisplay;

    /**
     * The single current call. The incoming-call observer replaces it and compares new calls
     * against its call id.
     */
    private ChatItemInfo chatItemInfo;

    public void setVideoChatDisplay(boolean videoChatDisplay) {
        isVideoChatDisplay = videoChatDisplay;
    }

    public boolean isAvChatting() {
        return isAvChatting;
    }

    public void setAvChatting(boolean avChatting) {
        isAvChatting = avChatting;
    }

    public ChatItemInfo getChatItemInfo() {
        return chatItemInfo;
    }

    public void setChatItemInfo(ChatItemInfo chatItemInfo) {
        this.chatItemInfo = chatItemInfo;
    }

    public rx.subjects.PublishSubject<Integer> getChatChangeSubject() {
        return chatChangeSubject;
    }

    /**
     * Told when refreshCallState has passed the call state on.
     */
    public interface Callback {
        void onRefreshed();
    }

    /**
     * A call message (chat message type 10 or 11) came by push: the chat lists that show call
     * records read them again. callback may be null.
     */
    public void refreshCallState(Callback callback) {
        // Subscribers get the signal before the optional callback runs.
        chatChangeSubject.onNext(0);
        if (callback != null) {
            callback.onRefreshed();
        }
    }

    public void login2(final LoginCallback callback) {
        UserInfo selfUserInfo = AppManager.getInstance().getUserModel().getUser();
        // Reads the current user without a null check, so a user must already be in the user model
        // before login is called.
        LoginInfo loginInfo = new LoginInfo(selfUserInfo.getVideoClientId(), selfUserInfo.getVideoClientToken());
        NIMClient.getService(AuthService.class).login(loginInfo).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object param) {
                // The SDK passes the result as an Object; it is cast to LoginInfo before being
                // handed on.
                loginSuccess((LoginInfo) param);
            }

            @Override
            public void onFailed(int code) {
                FileLogger.log("VideoChatManager", "login failed:" + code);

                // Each path checks the callback for null, so login2(null) only logs in and
                // re-registers the observers.
                if(callback != null) {
                    callback.onFailed2(code);
                }
            }

            @Override
            public void onException(Throwable exception) {
                FileLogger.log("VideoChatManager", "login exception:" + exception.getMessage());

                if(callback != null) {
                    callback.onException2();
                }
            }

            public void loginSuccess(LoginInfo param) {
                FileLogger.log("VideoChatManager", "login onSuccess: " + param.getAccount());

                if(callback != null) {
                    callback.onSuccess2(param);
                }

                // 登录后重新注册来电和消息监听
                observeIncomingCall2(false);
                observeMessages(false);
                observeIncomingCall2(true);
                observeMessages(true);
            }
        });
    }

    /**
     * login2 for callers that take the answer as a callback.LoginCallback; a null callback is
     * allowed.
     */
    public void login(final com.obsalin.watch2.Iflytek.UI.VideoChat.callback.LoginCallback callback) {
        // Adapts each of the three login2 results to the matching method of the other callback
        // type.
        login2(new VideoChatManager.LoginCallback() {
            @Override
            public void onSuccess2(LoginInfo loginInfo) {
                if (callback != null) {
                    callback.onSuccess(loginInfo);
                }
            }

            @Override
            public void onFailed2(int code) {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }

            @Override
            public void onException2() {
                if (callback != null) {
                    callback.onException();
                }
            }
        });
    }

    public void logout2() {
        // The observers are unregistered here and not re-registered until the next successful
        // login2.
        NIMClient.getService(AuthService.class).logout();

        observeIncomingCall2(false);
        observeMessages(false);

        FileLogger.log("VideoChatManager", "logout");
    }

    private void observeIncomingCall2(boolean register) {
        // Registers or unregisters the shared incomingCallObserver, depending on the flag.
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, register);
    }

    // 来电的处理
    private Observer<AVChatData> incomingCallObserver = new Observer<AVChatData>() {

        @Override
        public void onEvent(AVChatData chatData) {
            FileLogger.log("VideoChatManager", "inComing call: account:" + chatData.getAccount() + " ChatId:" + chatData.getChatId());

            //判断是否是重复的消息
            if (chatItemInfo != null && chatItemInfo.getCallID() == chatData.getChatId()) {
                FileLogger.log("VideoChatManager", "CallID:" + chatItemInfo.getCallID()
                        + " CallState:" + chatItemInfo.getCallState());
                return;
            }

            //判断是否正在进行通话   只允许有一路音视频
            if (isAvChatting() || AVChatManager.getInstance().getCurrentChatId() != 0) {
                FileLogger.log("VideoChatManager",
                        "Current Busy! CurrentChatId:" + AVChatManager.getInstance().getCurrentChatId()
                                + " isAvChatting:" + isAvChatting());

                // Control command 9 is sent on the new call's chat id, and the call is then
                // dropped without touching chatItemInfo.
                AVChatManager.getInstance().sendControlCommand(chatData.getChatId(),
                        (byte) 9, null);
                return;
            }

            //构建通话参数
            ChatItemInfo info = new ChatItemInfo();
            info.setCallID(chatData.getChatId());
            info.setCallDirection(ChatItemInfo.CallDirection.CallDirection_In);
            info.setCaller(chatData.getAccount());
            // The local user is the callee, identified by the same video client id used to log in.
            info.setCallee(AppManager.getInstance().getUserModel().getUser().getVideoClientId());
            info.setCallState(ChatItemInfo.CallState.CallState_Init);
            info.setCallType(chatData.getChatType());
            // The new call is stored before the activity starts, so the screen can read it through
            // getChatItemInfo.
            setChatItemInfo(info);

            // 启动来电界面
            Context context = AppManager.getInstance().getContext();
            Intent intent = new Intent(context, VideoChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 非Activity的Context启动需要NEW_TASK
            context.startActivity(intent);

            // 检查VideoChatActivity是否被顺利启动
            setVideoChatDisplay(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isVideoChatDisplay) {
                        FileLogger.log("VideoChatManager", "isVideoChatActivityDisplay:" + isVideoChatDisplay);
                        // Only a persistent flag is written here; this check does not retry or
                        // close the call.
                        PreferenceUtil.putBoolean("APP_SP_KEY_IS_VIDEO_CHAT_DISPLAY_ABNORMAL", true);
                    }
                }
            }, 1000);
        }
    };

    private Observer<List<IMMessage>> avChatMsgObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> imMessageList) {
            // A null batch is ignored. In a mixed batch, only avchat messages are converted, and
            // each one that converts adds 1 to its group's unread count.
            if (imMessageList != null) {
                for (IMMessage imMessage : imMessageList) {
                    if (imMessage.getMsgType() == MsgTypeEnum.avchat) {
                        ChatMsgInfo chatMsgInfo = toChatMsgInfo(imMessage);
                        if (chatMsgInfo != null) {
                            AppManager.getInstance().getSharedListModel().saveChatMessage(chatMsgInfo);   // 增加到RecentList
                            AppManager.getInstance().getSharedListModel().addUnreadCount(chatMsgInfo.getGroupId(), 1);
                            // The chat model's subject emits once for each saved message, not once
                            // per batch.
                            AppManager.getInstance().getChatModel().chatMsgChangeSubject.onNext(0);
                        }
                    }
                }
            }
        }
    };

    private Observer<IMMessage> msgStatusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage imMessage) {
            // Handles a status change on any message type. It reacts only when toChatMsgInfo
            // returns a record, and then updates the stored record rather than adding one.
            ChatMsgInfo chatMsgInfo = toChatMsgInfo(imMessage);
            if (chatMsgInfo != null) {
                AppManager.getInstance().getSharedListModel().updateChatMessage(chatMsgInfo);
                chatChangeSubject.onNext(0);
            }
        }
    };

    private void observeMessages(boolean register) {
        // 监听收到的消息, 只处理音视频通话消息
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(avChatMsgObserver, register);

        // 监听消息状态的变化
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatusObserver, register);
    }

    /**
     * Builds a group chat record from a call message. Any exception, including the null group that
     * findGroupByAccounts returns when nothing matches, makes this method return null, so callers
     * skip the message.
     */
    private ChatMsgInfo toChatMsgInfo(IMMessage imMessage) {
        try {
            NetCallRecordInfo netCallRecordInfo = new NetCallRecordInfo(imMessage);

            ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
            GroupInfo groupInfo = findGroupByAccounts(netCallRecordInfo.getIdList());
            chatMsgInfo.setGroupId(groupInfo.getId());
            // The call id from the message becomes the record's message id.
            chatMsgInfo.setMsgId(netCallRecordInfo.getCallId());
            // 找到发送者相关信息
            List<GroupMemberInfo> groupMemberList = groupInfo.getGroupMemberInfoList();
            // The first member whose video client id equals the sender account supplies the sender
            // fields. If no member matches, those fields stay unset.
            for(GroupMemberInfo gmi : groupMemberList) {
                if(gmi.getVideoClientId().equals(imMessage.getFromAccount())) {
                    chatMsgInfo.setSenderId(gmi.getId());
                    chatMsgInfo.setSenderName(gmi.getNickName());
                    chatMsgInfo.setSenderHeadImageUrl(gmi.getHeadImageUrl());
                    break;
                }
            }

            // The type and state are fixed values for every converted call record.
            chatMsgInfo.setType(10000);
            chatMsgInfo.setContent(netCallRecordInfo.toJSONObject().toJSONString());
            // Milliseconds are cut to whole seconds by integer division. For example, 1234567 ms
            // becomes "1234".
            chatMsgInfo.setTime(String.valueOf(imMessage.getTime() / 1000));
            // Duration is set to the character length of the JSON content string.
            chatMsgInfo.setDuration(chatMsgInfo.getContent().length());
            chatMsgInfo.setState(1);
            chatMsgInfo.setFilePath(null);
            chatMsgInfo.setEmoticonInfo(null);
            chatMsgInfo.setNetCallRecordInfo(netCallRecordInfo);
            return chatMsgInfo;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 查找所有成员都在账号列表中的多人群组
    private GroupInfo findGroupByAccounts(List<Object> accountList) {
        List<GroupInfo> groupInfoList = AppManager.getInstance().getChatModel().getGroupList();
        for (GroupInfo groupInfo : groupInfoList) {
                if (groupInfo.getType() == 2) {
                    boolean found = true;
                    List<GroupMemberInfo> groupMemberList = groupInfo.getGroupMemberInfoList();
                    for (GroupMemberInfo groupMemberInfo : groupMemberList) {
                        boolean tfound = false;
                        for(Object account  : accountList) {
                            // Each account is cast to String, so a non-String entry throws a
                            // ClassCastException; inside toChatMsgInfo this ends as a null result.
                            if(groupMemberInfo.getVideoClientId().equals((String)account)) {
                                tfound = true;
                                break;
                            }
                        }
                        // The member loop does not stop at the first miss; it keeps scanning, but
                        // found stays false.
                        if(!tfound) {
                            found = false;
                        }
                    }
                    if (found) return groupInfo;
                }
            }

        return null;
    }

    public void callVideo(String account, AVChatCallback<AVChatData> callBack) {
        AVChatNotifyOption option = new AVChatNotifyOption();
        // The notify option with forceKeepCalling set is sent with every video call this method
        // places.
        option.forceKeepCalling= true;
        AVChatManager.getInstance().call2(account, AVChatType.VIDEO, option, callBack);
    }

    public void hangUp(long chatId) {
        // Results are ignored: all three callbacks are empty, so a failed hang-up or accept gives
        // no signal to the caller.
        AVChatManager.getInstance().hangUp2(chatId, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    public void acceptCall(long chatId) {
        AVChatManager.getInstance().accept2(chatId, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    public AVChatParameters buildVideoParameters() {
        // Builds a new parameter set on each call with fixed values: hardware codec for encoding
        // and decoding, quality 2, 10 frames per second, crop ratio 4, and automatic gain control
        // at 9 dB compression and 0 dBFS target.
        AVChatParameters avChatParameters = new AVChatParameters();

        // 固定摄像头采集数据的方向
        avChatParameters.setInteger(AVChatParameters.KEY_DEVICE_FIXED_ROTATION, 0);

        // 视频配置
        avChatParameters.setString(AVChatParameters.KEY_VIDEO_ENCODER_MODE, "media_codec_hardware");
        avChatParameters.setString(AVChatParameters.KEY_VIDEO_DECODER_MODE, "media_codec_hardware");
        // 视频清晰度
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_QUALITY, 2);
        // 视频帧率
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_FRAME_RATE, 10);
        // 视频裁剪比例
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_FIXED_CROP_RATIO, 4);

        // 音频配置
        avChatParameters.setString(AVChatParameters.KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL, "audio_effect_mode_sdk_builtin_priority");
        avChatParameters.setInteger(AVChatParameters.KEY_AUDIO_EFFECT_AGC_COMPRESSION_GAIN_DB, 9);
        avChatParameters.setInteger(AVChatParameters.KEY_AUDIO_EFFECT_AGC_TARGET_LEVEL_DBFS, 0);

        return avChatParameters;
    }

    public String getCallStateText(Context context, ChatItemInfo chatItemInfo) {
        String callStateText = "";
        // Only the init, pending, start-connect and connecting states have text; any other state
        // gives an empty string.
        switch (chatItemInfo.getCallState()) {
            case CallState_Init:
                callStateText = context.getString(R.string.video_chat_call_state_init);
                break;

            case CallState_Pending:
                // Pending is the one state whose text depends on the call direction: incoming and
                // outgoing use different strings.
                if (chatItemInfo.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_In) {
                    callStateText = context.getString(R.string.video_chat_call_state_pending_in);
                } else {
                    callStateText = context.getString(R.string.video_chat_call_state_pending_out);
                }
                break;

            case CallState_StartConnect:
                callStateText = context.getString(R.string.video_chat_call_state_start_connect);
                break;

            case CallState_Connecting:
                callStateText = context.getString(R.string.video_chat_call_state_connecting);
                break;

            default: {
                callStateText = "";
            }
        }

        return callStateText;
    }

    public String getCallEndText(Context context, ChatItemInfo chatItemInfo) {
        String callEndText = "";
        switch (chatItemInfo.getEndCode()) {

            case CallEndCode_PeerHangup:
                callEndText = context.getString(R.string.video_chat_end_code_peer_hangup);
                break;
            case CallEndCode_LocalHangup:
                callEndText = context.getString(R.string.video_chat_end_code_local_hangup);
                break;
            case CallEndCode_StartError:
                callEndText = context.getString(R.string.video_chat_end_code_start_error);
                break;
            case CallEndCode_ResponseError:
                callEndText = context.getString(R.string.video_chat_end_code_initiator_response_error);
                break;
            case CallEndCode_PeerResponseTimeOut:
                callEndText = context.getString(R.string.video_chat_end_code_peer_response_time_out);
                break;
            case CallEndCode_LocalResponseTimeOut:
                callEndText = context.getString(R.string.video_chat_end_code_peer_hangup);
                break;
            case CallEndCode_EstablishedFailedAfterResponse:
                callEndText = context.getString(R.string.video_chat_end_code_establish_fail);
                break;
            case CallEndCode_PeerReject:
                callEndText = context.getString(R.string.video_chat_end_code_peer_reject);
                break;
            case CallEndCode_LocalReject:
                callEndText = context.getString(R.string.video_chat_end_code_local_reject);
                break;
            case CallEndCode_PeerBusy:
                callEndText = context.getString(R.string.video_chat_end_code_peer_busy);
                break;
            case CallEndCode_PeerCancel:
                callEndText = context.getString(R.string.video_chat_end_code_peer_hangup);
                break;
            case CallEndCode_LocalCancel:
                callEndText = context.getString(R.string.video_chat_end_code_local_cancel);
                break;
            case CallEndCode_DisconnectedError:
                callEndText = context.getString(R.string.video_chat_end_code_disconnected_error);
                break;
            case CallEndCode_NetDisconnectedError:
                callEndText = context.getString(R.string.video_chat_end_code_net_disconnected_error);
                break;

            // An end code not listed here falls back to the local-hangup text, so the result is
            // never empty.
            default: {
                callEndText = context.getString(R.string.video_chat_end_code_local_hangup);
            }
        }

        // A nonzero extra code is added in brackets. For example, code 5 turns the text into
        // "…[5]"; with 0 nothing is added.
        if(chatItemInfo.getEndExtraErrorCode() != 0) {
            callEndText += "[" + chatItemInfo.getEndExtraErrorCode() + "]";
        }

        return callEndText;
    }

}
