/*
 * Runs the full-screen video call with one group member, from ringing through talking to hang-up,
 * while also showing that member's watch location on a map. A shared ChatItemInfo holds the call
 * state, which moves through Init, Pending, StartConnect/Connecting, Talking and End. SDK
 * observers, button handlers and delayed Runnables on one Handler each check the current state,
 * set the next state and an end code, then call refreshUI. refreshUI plays or stops the ring and
 * vibration, builds the talking layout once, routes the two video streams, or shows the end text
 * and closes the screen. onCreate must resolve the chat item and member before it builds views,
 * registers observers and starts video, and onDestroy undoes each of these steps.
 */
package com.obsalin.watch2.Iflytek.UI.VideoChat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Helper.FileLogger;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Map.LocalLatLng;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.ChatItemInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Map.MapController;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

public class VideoChatActivity extends BaseActivity
{
    /**
     * Call record shared with the presenter. Every handler reads its call state before changing
     * it, and End is final, so a late event cannot reopen a call.
     */
    private ChatItemInfo chatItem;
    /**
     * Group member whose video client id matches the peer account, found by findMember. The
     * activity finishes at once when no member matches.
     */
    private GroupMemberInfo member;
    /**
     * Real display size including system bars. The one-shot layout listener in initViews fills it,
     * and refreshUI reads it when it builds the talking layout.
     */
    private Point screenSize;
    /**
     * Notification for the call, shown from onStop while the call has not ended and hidden on
     * resume and destroy.
     */
    private VideoChatNotifier notifier;

    private MapController mapController;
    private MapController.GeoCodeCallback geoCodeCallback;
    /**
     * Latest watch status from the server. requestWatchLocation sets it, and geoCodeCallback reads
     * it and saves it again.
     */
    private WatchStatusInfo watchStatus;
    /**
     * Time of the last location fix in milliseconds, derived from the status GPS time in seconds.
     */
    private long lastLocationTime;

    private FrameLayout remoteContainer;
    private FrameLayout localContainer;
    private FrameLayout bottomPanel;
    private FrameLayout controlPanel;
    private ImageView backButton;
    private ImageView avatarView;
    private ImageView networkIcon;
    private LinearLayout topBar;
    private LinearLayout answerPanel;
    private LinearLayout bottomBar;
    private LinearLayout cameraControls;
    private LinearLayout smallVideoControls;
    private TextView nicknameText;
    private TextView statusText;
    private TextView durationText;
    private TextView hintText;
    private TextView networkText;
    private TextView locationText;
    private TextView locationTimeText;

    /**
     * Renderer inside remoteContainer. Despite its name, it shows the local camera unless
     * smallVideoSwapped is set.
     */
    private AVChatSurfaceViewRenderer remoteRenderer;
    /**
     * Renderer inside localContainer, which refreshUI sizes as the large 4:3 area. By default it
     * shows the peer's video.
     */
    private AVChatSurfaceViewRenderer localRenderer;
    /**
     * Replaced whenever the local video pipeline is built, so onClickSwitchCamera acts on the
     * current capturer. It stays null until startVideo runs.
     */
    private AVChatCameraCapturer cameraCapturer;
    /**
     * False means the peer is drawn in the large localContainer and the own camera in the small
     * remoteContainer. True reverses this. It only takes effect in refreshUI's Talking branch.
     */
    private boolean smallVideoSwapped = false;

    /**
     * Main-thread handler for the timeout, auto-hide and location-time Runnables. onDestroy
     * removes most of them from it by reference.
     */
    private Handler handler = new Handler();
    /**
     * Makes the talking layout, location request and timer run once, because refreshUI is called
     * again on resume and on every video swap.
     */
    private boolean talkingLayoutDone = false;

    /**
     * Call length limit in seconds for the member's product type. The duration timer shows a
     * warning once 30 or fewer seconds remain.
     */
    private int maxCallSeconds = 0;
    /**
     * Once set, onNetworkQuality returns early so the timeout warning stays in networkText.
     * Nothing in this activity clears it again.
     */
    private boolean timeoutWarned = false;
    /**
     * Tick counter that startTimer seeds with the call start time. The timer displays it minus
     * that start, then increments it.
     */
    private long elapsedSeconds;
    private Timer durationTimer;
    /**
     * A new player is created for each tone and released by stopRing.
     */
    private MediaPlayer ringPlayer;
    /**
     * Fetched lazily and dropped by stopVibrate, so each startVibrate looks the service up again.
     */
    private Vibrator vibrator;

    // 10s后仍处于初始化状态，转为等待状态
    private Runnable startCallRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // startVideo posts this 10 s after placing an outgoing call. If no ack or control
            // command has moved the call on yet, it goes to Pending, which starts the 45 s
            // outgoing timeout and the ring.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Init)
            {
                setCallPending();
            }
        }
    };

    // 响应超时：本地没有响应
    private Runnable incomingTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // setCallPending posts this for an incoming call 45 s ahead. It only acts if the user
            // has not answered. Unlike the outgoing timeout it sends no hang-up itself; the End
            // state leads refreshUI to close the screen, and onDestroy then hangs up.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Pending)
            {
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_LocalResponseTimeOut);
                refreshUI();
            }
        }
    };

    // 响应超时：对方设备没有响应
    private Runnable outgoingTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Hanging up before marking End tells the peer's side to stop ringing. Without it,
            // only this screen would give up on the call.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Pending)
            {
                // 发起挂断
                AppManager.getInstance().getVideoChatPresenter().hangUp(chatItem.getCallID());

                // 结束当前呼叫
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerResponseTimeOut);
                refreshUI();
            }
        }
    };

    /**
     * Hides the duration, bottom bar and control panel. It is posted 3 s after the talking layout
     * appears and 10 s after controls are shown again. The Talking check makes it do nothing once
     * the call has ended.
     */
    private Runnable hideControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Talking)
            {
                durationText.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                controlPanel.setVisibility(View.GONE);
            }
        }
    };

    private Runnable refreshTimeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The relative time text, such as minutes ago, is recomputed because it ages while the
            // screen is open. It is skipped until the geocode callback first makes the label
            // visible.
            if (locationTimeText.getVisibility() == View.VISIBLE)
            {
                locationTimeText.setText(DateUtil.formatRelativeTime(VideoChatActivity.this, lastLocationTime));

                updateTimeColor();
            }

            // Reschedules itself whether or not the label is visible, so the 30 s loop runs until
            // onDestroy removes it.
            handler.postDelayed(refreshTimeRunnable, 30 * 1000);
        }
    };

    /**
     * Registered and unregistered through observeCallEvents, together with the other observers
     * below.
     */
    private VideoChatStateObserver avChatStateObserver = new VideoChatStateObserver()
    {
        @Override
        public void onJoinedChannel(int code, String s, String s1, int i)
        {
            Log.d("VideoChatManager", "onJoinedChannel:" + code);
            // Code 200 means the channel was joined. Any other code ends a call that has not
            // already ended: StartError for outgoing, ResponseError for incoming. The raw code is
            // kept for the end text.
            if (code == 200)
            {
                Log.d("VideoChatManager", "onConnectServer success");
            }
            else
            {
                if (chatItem.getCallState() != ChatItemInfo.CallState.CallState_End)
                {
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_StartError);
                    }
                    else
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_ResponseError);
                    }
                    chatItem.setEndExtraErrorCode(code);

                    refreshUI();
                }
            }
        }

        @Override
        public void onUserJoined(String s)
        {
            Log.d("VideoChatManager", "onUserJoined:" + s);
            // This is the only place that enters Talking. A call accepted locally or by the peer
            // waits in Connecting until the peer actually joins the channel.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Connecting)
            {
                chatItem.setCallState(ChatItemInfo.CallState.CallState_Talking);

                refreshUI();
            }
        }

        @Override
        public void onUserLeave(String s, int i)
        {
            Log.d("VideoChatManager", "onUserLeave:" + s);
            // A peer leaving mid-call hangs up and picks the end code from local connectivity.
            // With an available active network it is DisconnectedError, without one
            // NetDisconnectedError, and with no ConnectivityManager it is DisconnectedError.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Talking)
            {
                // 发起挂断
                AppManager.getInstance().getVideoChatPresenter().hangUp(chatItem.getCallID());

                // 异常结束
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);

                // The same connectivity check appears in onDisconnectServer below. Both copies
                // decide between the two disconnect end codes, so they must be changed together.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null)
                {
                    NetworkInfo network = manager.getActiveNetworkInfo();
                    if (network != null && network.isAvailable())
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_DisconnectedError);
                    }
                    else
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_NetDisconnectedError);
                    }
                }
                else
                {
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_DisconnectedError);
                }

                refreshUI();
            }
        }

        @Override
        public void onDisconnectServer(int i)
        {
            super.onDisconnectServer(i);
            // Losing the server while talking is handled exactly like the peer leaving: hang up,
            // pick the end code from connectivity, then refresh.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Talking)
            {
                // 发起挂断
                AppManager.getInstance().getVideoChatPresenter().hangUp(chatItem.getCallID());

                // 异常结束
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);

                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null)
                {
                    NetworkInfo network = manager.getActiveNetworkInfo();
                    if (network != null && network.isAvailable())
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_DisconnectedError);
                    }
                    else
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_NetDisconnectedError);
                    }
                }
                else
                {
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_DisconnectedError);
                }

                refreshUI();
            }
        }

        @Override
        public void onNetworkQuality(String s, int quality, AVChatNetworkStats status)
        {
            super.onNetworkQuality(s, quality, status);

            // 超时提示优先级最高
            if (timeoutWarned)
            {
                return;
            }

            // Levels 0 and 1 clear the text and show the excellent or good icon. Levels 2 to 4
            // show the bad-network description with progressively worse icons. Any other value
            // leaves both views unchanged.
            switch (quality)
            {
                case 0:
                    networkText.setText("");
                    networkIcon.setImageResource(R.drawable.video_chat_network_excellent);
                    break;

                case 1:
                    networkText.setText("");
                    networkIcon.setImageResource(R.drawable.video_chat_network_good);
                    break;

                case 2:
                    networkText.setText(R.string.VideoChatNetworkBadDescription);
                    networkIcon.setImageResource(R.drawable.video_chat_network_poor);
                    break;

                case 3:
                    networkText.setText(R.string.VideoChatNetworkBadDescription);
                    networkIcon.setImageResource(R.drawable.video_chat_network_bad);
                    break;

                case 4:
                    networkText.setText(R.string.VideoChatNetworkBadDescription);
                    networkIcon.setImageResource(R.drawable.video_chat_network_very_bad);
                    break;
            }
        }

        @Override
        public void onCallEstablished()
        {
            Log.d("VideoChatManager", "onCallEstablished");
        }

        @Override
        public void onDeviceEvent(int code, String s)
        {
            super.onDeviceEvent(code, s);
            // Only device event 1002 is handled. The local pipeline is rebuilt in the same order
            // startVideo uses: preview stopped, video turned off and on, a new capturer, the
            // renderer and parameters set, then preview restarted. A failure is only printed.
            if (code == 1002)
            {
                FileLogger.log("VideoChatManager", "onDeviceEvent code:" + code + " " + s);
                try
                {
                    // 重新初始化本地视频
                    AVChatManager.getInstance().stopVideoPreview();
                    AVChatManager.getInstance().disableVideo();
                    AVChatManager.getInstance().enableVideo();
                    // Assigning the new capturer to the field keeps the switch-camera button
                    // working on the rebuilt pipeline.
                    AVChatManager.getInstance().setupVideoCapturer(cameraCapturer = AVChatVideoCapturerFactory.createCameraCapturer());
                    AVChatManager.getInstance().setupLocalVideoRender(localRenderer, false, 2);
                    AVChatManager.getInstance().setParameters(AppManager.getInstance().getVideoChatPresenter().buildVideoParameters());
                    AVChatManager.getInstance().startVideoPreview();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>()
    {
        @Override
        public void onEvent(AVChatCommonEvent avChatCommonEvent)
        {
            Log.d("VideoChatManager", "onCallHangup");
            // A peer hang-up before the call is connected counts as PeerCancel when the call is
            // incoming and PeerReject when it is outgoing. Later states end with PeerHangup. End
            // has no case, so a repeated notification is ignored.
            switch (chatItem.getCallState())
            {
                case CallState_Init:
                case CallState_Pending:
                    // 正常结束
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_In)
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerCancel);
                    }
                    else
                    {
                        chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerReject);
                    }
                    refreshUI();
                    break;

                case CallState_StartConnect:
                case CallState_Connecting:
                case CallState_Talking:
                    // 正常结束
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerHangup);
                    refreshUI();
                    break;
            }
        }
    };

    Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>()
    {
        @Override
        public void onEvent(AVChatCalleeAckEvent avChatCalleeAckEvent)
        {
            Log.d("VideoChatManager", "onCallAck:" + avChatCalleeAckEvent.getEvent());
            // Acks only matter while the call is still Init or Pending. Busy and reject end the
            // call, agree moves it to Connecting to wait for onUserJoined. Other event types leave
            // the state as it is but still refresh.
            if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Init || chatItem.getCallState() == ChatItemInfo.CallState.CallState_Pending)
            {
                if (avChatCalleeAckEvent.getEvent() == AVChatEventType.CALLEE_ACK_BUSY)
                {
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerBusy);
                }
                else if (avChatCalleeAckEvent.getEvent() == AVChatEventType.CALLEE_ACK_REJECT)
                {
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_PeerReject);
                }
                else if (avChatCalleeAckEvent.getEvent() == AVChatEventType.CALLEE_ACK_AGREE)
                {
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_Connecting);
                }

                refreshUI();
            }
        }
    };

    /**
     * When the login status can no longer recover by itself, any call still running ends with
     * DisconnectedError.
     */
    Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>()
    {
        @Override
        public void onEvent(StatusCode statusCode)
        {
            //不能自动登录时，退出
            if (statusCode.wontAutoLogin())
            {
                if (chatItem.getCallState() != ChatItemInfo.CallState.CallState_End)
                {
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_DisconnectedError);
                    refreshUI();
                }
            }
        }
    };

    /**
     * Control command 12 is the one an incoming call sends in onCreate. When it comes from this
     * outgoing call's callee, the caller switches to Pending. setCallPending ignores it unless the
     * state is still Init.
     */
    Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>()
    {
        @Override
        public void onEvent(AVChatControlEvent control)
        {
            // 收到被叫方的控制命令，转为等待状态
            if (control.getControlCommand() == 12
                    && chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out
                    && chatItem.getCallee().equals(control.getAccount()))
            {
                Log.d("VideoChatManager", "onCallControl:" + control.getControlCommand());

                setCallPending();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Removes the window background so only the layout and video surfaces draw.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_video_chat);

        // 正在进行通话
        AppManager.getInstance().getVideoChatPresenter().setAvChatting(true);

        // Marked as chatting before these checks, so even an early finish relies on onDestroy to
        // clear the flag again.
        chatItem = AppManager.getInstance().getVideoChatPresenter().getChatItemInfo();
        // Both early returns happen before views, the map and observers exist. This is why
        // onDestroy checks mapController and chatItem for null.
        if (chatItem == null)
        {
            this.finish();
            return;
        }
        member = findMember();
        if (member == null)
        {
            this.finish();
            return;
        }
        // With, say, 300 s here, the duration timer starts warning at 4:30.
        maxCallSeconds = AppManager.getInstance().getWatchSkinModel().getVideoChatTimeMaxSecond(this, member.getProductType());
        notifier = new VideoChatNotifier(this);
        notifier.setCallerName(member.getNickName());

        // For an incoming call, command 12 tells the caller that this device is ringing.
        // setCallPending then starts the local 45 s answer timeout. It runs before initViews,
        // which is safe because the Pending branch of refreshUI touches no views and statusText is
        // null-checked.
        if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_In)
        {
            AVChatManager.getInstance().sendControlCommand(chatItem.getCallID(), (byte) 12, null);

            // 等待45秒后超时
            setCallPending();
        }

        // Views must exist before observers can call refreshUI, and checkPermissions comes last
        // because startVideo binds the localRenderer created in initViews.
        initViews();
        keepScreenOn();
        observeCallEvents(true);
        checkPermissions();

        // The map is shown in bottomPanel, one zoom level out from the controller's default. A map
        // tap toggles the controls, like a tap on the blank area.
        mapController = new MapController(AppManager.getInstance().getMapModel().getMapType(), this);
        mapController.onCreate(savedInstanceState, bottomPanel);
        mapController.setZoom(mapController.getZoom() - 1);
        mapController.setOnMapClickListener(new MapController.OnMapClickListener()
        {
            @Override
            public void onMapClick(double latitude, double longitude)
            {
                toggleControls();
            }
        });

        geoCodeCallback = new MapController.GeoCodeCallback()
        {
            @Override
            public void onGeoCodeResult(int resultCode, String message, LocalLatLng location, GeoCodeResultInfo resultInfo)
            {
                String addressText;

                // 如果查询失败
                if (resultCode == 12 || resultCode == 16 || resultCode == 17)
                {
                    // Result codes 12, 16 and 17 are treated as failures. Code 16 with message m
                    // shows the server error text followed by "[16][m]", and the status is not
                    // saved.
                    addressText = getString(R.string.ViewSportAddressServerError) + String.format("[%1$s][%2$s]", String.valueOf(resultCode), message);
                }
                else
                {
                    // On success, the geocode result is attached to the watch status and saved, so
                    // the cached status carries the address.
                    addressText = getAddressText(resultInfo);

                    watchStatus.setGeoCodeResultInfo(resultInfo);
                    AppManager.getInstance().getWatchConfigModel().saveWatchStatus(watchStatus);
                }

                locationText.setText(addressText);

                // GPS time is in seconds. For example, 60 becomes 60000 ms, the unit Calendar and
                // DateUtil work with here.
                lastLocationTime = watchStatus.getGpsTime() * 1000L;
                locationTimeText.setText(DateUtil.formatRelativeTime(VideoChatActivity.this, lastLocationTime));
                locationTimeText.setVisibility(View.VISIBLE);

                // Starts the 30 s relative time loop. The label is made visible just above, so the
                // loop's visibility check passes.
                handler.post(refreshTimeRunnable);

                // 绘制自定义的定位点
                mapController.clearOverlays();
                // Old overlays are cleared first so that each result leaves a single marker,
                // centered on the point by the 0.5/0.5 anchor. The circle below uses the status
                // accuracy as its radius.
                mapController.addMarker(location, BitmapFactory.decodeResource(getResources(), R.drawable.home_current_phone_location_img), 0.5f, 0.5f, false, 0L);

                // 绘制精确圆
                Object circle = mapController.addCircle(location, watchStatus.getAccuracy(), getResources().getColor(R.color.clrGaoDe_Fill));
                mapController.setStroke(getResources().getColor(R.color.clrGaoDe_Stroke), 1, circle);
                mapController.refresh();
            }
        };

        // 呼叫确认失败时显示错误信息
        Subscription subscription = AppManager.getInstance().getVideoChatModel().confirmObservable.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer notificationChange)
            {
                // Confirmation errors only matter for an outgoing call that has not connected yet.
                // A confirm_result of 0 is ignored, as is any extra type other than 11. The group
                // id and message id must also match the ones the model stored for this call before
                // the error text replaces the duration label.
                if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out
                        && (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Init || chatItem.getCallState() == ChatItemInfo.CallState.CallState_Pending))
                {
                    JSONObject txtJson = AppManager.getInstance().getVideoChatModel().confirmData;
                    int txtResult = txtJson.getIntValue("confirm_result");
                    if (txtResult == 0)
                    {
                        return;
                    }

                    // These defaults are never compared, because any type other than 11 returns
                    // before the checks below.
                    String groupID = "";
                    long msgID = 0;
                    JSONObject txtExtraJson = txtJson.getJSONObject("confirm_extra");
                    int txtType = txtExtraJson.getIntValue("type");
                    if (txtType == 11)
                    {
                        groupID = txtExtraJson.getString("groupid");
                        msgID = txtExtraJson.getLongValue("msgid");
                    }
                    else
                    {
                        return;
                    }

                    if (!groupID.equals(AppManager.getInstance().getVideoChatModel().confirmGroupId))
                    {
                        return;
                    }

                    if (msgID != AppManager.getInstance().getVideoChatModel().confirmMsgId)
                    {
                        return;
                    }

                    durationText.setText(ErrorMessages.getMessage(VideoChatActivity.this, txtResult));
                }
            }
        });

        // Keyed by this activity's toString(), the same key onDestroy uses to unsubscribe.
        SubscriptionManager.add(toString(), subscription);
    }

    /**
     * Paired with onStop, which clears the displaying flag the presenter reads.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // 设为正在显示
        AppManager.getInstance().getVideoChatPresenter().setVideoChatDisplay(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-renders the current state. A call still Pending gets its ring and vibration back,
        // which onPause stopped.
        mapController.onResume();
        refreshUI();

        // 移除通知栏
        hideNotification();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mapController.onPause();
        // Ring and vibration only run while the screen is in the foreground. Once stopped, the
        // notification shown in onStop takes over.
        stopRing();
        stopVibrate();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // 取消显示
        AppManager.getInstance().getVideoChatPresenter().setVideoChatDisplay(false);

        // 显示通知栏
        showNotification();
    }

    @Override
    protected void onDestroy()
    {
        // Teardown order: map, chatting flag, pending Runnables, timer and sounds, observers, then
        // the call and the video engine.
        super.onDestroy();

        if (mapController != null)
        {
            mapController.onDestroy();
        }

        // 停止通话
        AppManager.getInstance().getVideoChatPresenter().setAvChatting(false);

        // hideControlsRunnable is not removed here, but it does nothing once the state is End,
        // which is set below.
        handler.removeCallbacks(startCallRunnable);
        handler.removeCallbacks(incomingTimeoutRunnable);
        handler.removeCallbacks(outgoingTimeoutRunnable);
        handler.removeCallbacks(refreshTimeRunnable);
        stopTimer();
        stopRing();
        stopVibrate();
        observeCallEvents(false);

        // Hang-up is sent for any existing chat item, even one already ended, so leaving the
        // screen by any path ends the call with the peer.
        if (chatItem != null)
        {
            AppManager.getInstance().getVideoChatPresenter().hangUp(chatItem.getCallID());
            chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
        }

        // Reverses startVideo: stop the preview, then turn off video and RTC.
        AVChatManager.getInstance().stopVideoPreview();
        AVChatManager.getInstance().disableVideo();
        AVChatManager.getInstance().disableRtc();

        hideNotification();
        SubscriptionManager.unsubscribe(toString());

        // Clearing the stored confirmation ids means a confirm event arriving later cannot match
        // this call.
        AppManager.getInstance().getVideoChatModel().confirmGroupId = "";
        AppManager.getInstance().getVideoChatModel().confirmMsgId = 0;
    }

    /**
     * Starts RTC and local video, binds the own camera to localRenderer, and begins the preview
     * for both directions. Only an outgoing call is placed here; an incoming one is accepted later
     * in onClickAnswer.
     */
    private void startVideo()
    {
        AVChatManager.getInstance().enableRtc();
        AVChatManager.getInstance().enableVideo();
        AVChatManager.getInstance().setupVideoCapturer(cameraCapturer = AVChatVideoCapturerFactory.createCameraCapturer());
        AVChatManager.getInstance().setupLocalVideoRender(localRenderer, false, 2);
        AVChatManager.getInstance().setParameters(AppManager.getInstance().getVideoChatPresenter().buildVideoParameters());
        AVChatManager.getInstance().startVideoPreview();

        if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
        {
            AppManager.getInstance().getVideoChatPresenter().callVideo(chatItem.getCallee(), new AVChatCallback<AVChatData>()
            {
                @Override
                public void onSuccess(AVChatData data)
                {
                    handleCallData(data);
                }

                public void handleCallData(AVChatData avChatData)
                {
                    Log.d("VideoChatManager", "do Calling onSuccess:" + avChatData.getAccount());
                    // The chat id returned here is what hangUp later uses for an outgoing call.
                    chatItem.setCallID(avChatData.getChatId());
                }

                @Override
                public void onFailed(int i)
                {
                    Log.d("VideoChatManager", "do Calling onFailed:" + i);

                    // Failure and exception both end the call with StartError. Only the failure
                    // path has a numeric code to keep as the extra error code.
                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_StartError);
                    chatItem.setEndExtraErrorCode(i);
                    refreshUI();
                }

                @Override
                public void onException(Throwable throwable)
                {
                    Log.d("VideoChatManager", "do Calling onException:" + throwable.getMessage());

                    chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_StartError);
                    refreshUI();
                }
            });

            // Posted right after the call request rather than in onSuccess, so the 10 s countdown
            // runs whether or not the request has been answered.
            handler.postDelayed(startCallRunnable, 10 * 1000);
        }
    }

    /**
     * One method both registers (true) and unregisters (false) the same observer instances, so
     * every observer added in onCreate is removed by the single call in onDestroy.
     */
    private void observeCallEvents(boolean enable)
    {
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, enable);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, enable);
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, enable);
        AVChatManager.getInstance().observeControlNotification(controlObserver, enable);

        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, enable);
    }

    private void initViews()
    {
        remoteContainer = findViewById(R.id.fl_remote_video);
        localContainer = findViewById(R.id.fl_local_video);
        bottomPanel = findViewById(R.id.view_bottom_panel);
        controlPanel = findViewById(R.id.ll_control);
        backButton = findViewById(R.id.iv_video_back);
        avatarView = findViewById(R.id.iv_video_avatar);
        networkIcon = findViewById(R.id.iv_video_network);
        topBar = findViewById(R.id.ll_top_bar);
        answerPanel = findViewById(R.id.ll_answer_panel);
        bottomBar = findViewById(R.id.ll_bottom_bar);
        cameraControls = findViewById(R.id.ll_camera_controls);
        smallVideoControls = findViewById(R.id.ll_small_video_controls);
        nicknameText = findViewById(R.id.tv_video_nickname);
        statusText = findViewById(R.id.tv_video_status);
        durationText = findViewById(R.id.tv_video_duration);
        hintText = findViewById(R.id.tv_video_hint);
        networkText = findViewById(R.id.tv_video_network);
        locationText = findViewById(R.id.tv_video_location);
        locationTimeText = findViewById(R.id.tv_video_location_time);

        // Both renderers are SurfaceViews that overlap. Putting this one on top keeps the small
        // view drawn above the large one.
        remoteRenderer = new AVChatSurfaceViewRenderer(this);
        remoteContainer.addView(remoteRenderer);
        remoteRenderer.setZOrderOnTop(true);

        localRenderer = new AVChatSurfaceViewRenderer(this);
        localContainer.addView(localRenderer);
        localRenderer.setZOrderOnTop(false);

        if (member != null)
        {
            Glide.with(this).load(member.getHeadImageUrl()).placeholder(R.drawable.default_device_head).into(avatarView);
            nicknameText.setText(member.getNickName());
        }

        // Only incoming calls show the answer panel. Outgoing calls can only cancel.
        if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
        {
            answerPanel.setVisibility(View.GONE);
            hintText.setText(R.string.VideoChatBottomHintCaller);
        }
        else
        {
            answerPanel.setVisibility(View.VISIBLE);
            hintText.setText(R.string.VideoChatBottomHintCallee);
        }

        // 状态栏和顶部标题重合调整
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on its first run. This keeps the status bar offset
                // below from being added to the margins again on later layouts.
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                Point screen = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(screen);
                screenSize = screen;

                // 添加上状态栏的高度
                RelativeLayout.LayoutParams backLayout = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
                // frame.top is where the visible area starts, so the back button, top bar and
                // small video container are pushed below the status bar by that many pixels.
                backLayout.topMargin += frame.top;
                backButton.setLayoutParams(backLayout);

                RelativeLayout.LayoutParams topLayout = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
                topLayout.topMargin += frame.top;
                topBar.setLayoutParams(topLayout);

                RelativeLayout.LayoutParams remoteLayout = (RelativeLayout.LayoutParams) remoteContainer.getLayoutParams();
                remoteLayout.topMargin += frame.top;
                remoteContainer.setLayoutParams(remoteLayout);
            }
        });
    }

    /**
     * Scans the groups of type 2 and returns the first member whose video client id equals the
     * caller for an incoming call or the callee for an outgoing one. It returns null when none
     * match.
     */
    private GroupMemberInfo findMember()
    {
        for (GroupInfo group : AppManager.getInstance().getChatModel().getGroupList())
        {
            if (group.getType() == 2)
            {
                for (GroupMemberInfo item : group.getGroupMemberInfoList())
                {
                    if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_In)
                    {
                        if (chatItem.getCaller().equals(item.getVideoClientId()))
                        {
                            return item;
                        }
                    }

                    if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
                    {
                        if (chatItem.getCallee().equals(item.getVideoClientId()))
                        {
                            return item;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lets the call screen appear over the lock screen, turn the display on, dismiss the keyguard
     * and stay on for the whole call, with a translucent navigation bar.
     */
    private void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs once, on entering Talking. It first centers the map on the cached position, or on the
     * map model's default when there is none, then asks the server for a fresh fix.
     */
    private void updateLocation()
    {
        mapController.refresh();

        // 无位置时使用默认位置
        WatchStatusInfo watchStatus = AppManager.getInstance().getSharedListModel().getWatchStatus(member.getId());
        // This local watchStatus comes from the shared list cache and is separate from the field
        // that requestWatchLocation fills. Location type 0 is treated as no fix.
        if (watchStatus == null || watchStatus.getLocationType() == 0)
        {
            mapController.moveTo(new LocalLatLng(AppManager.getInstance().getMapModel().defaultLat,
                    AppManager.getInstance().getMapModel().defaultLng,
                    AppManager.getInstance().getMapModel().defaultCoordType));
        }
        else
        {
            mapController.moveTo(new LocalLatLng(watchStatus.getFormatLat(), watchStatus.getFormatLng(), 11));
        }

        // The searching text stays until geoCodeCallback replaces it with an address or an error.
        locationText.setText(R.string.ViewSportAddressSearching);

        requestWatchLocation();
    }

    /**
     * Central renderer for every state change. All handlers call it after changing the state, and
     * what it does depends only on the current state, the swap flag and talkingLayoutDone.
     */
    private void refreshUI()
    {
        // Without a chat item there is nothing to show, so the screen closes the same way an ended
        // call does.
        if (chatItem == null)
        {
            endCall();
            return;
        }

        Log.d("VideoChatManager", "call state: " + chatItem.getCallState());
        if (statusText != null)
        {
            statusText.setText(AppManager.getInstance().getVideoChatPresenter().getCallStateText(this, chatItem));
        }

        // Init shows only the status text. Pending loops the ring and starts vibrating.
        // StartConnect and Connecting silence both. Talking sets up video. Any other state, End
        // included, falls to default.
        switch (chatItem.getCallState())
        {
            case CallState_Init:
                break;

            case CallState_Pending:
                playRingTone("call_pending.mp3", true);
                startVibrate();
                break;

            case CallState_StartConnect:
            case CallState_Connecting:
                stopRing();
                stopVibrate();
                break;

            case CallState_Talking:
                // First entry into Talking shows the in-call views, hides the caller info and
                // answer panel, sizes the areas, and starts the location lookup and the timer.
                // Later calls skip straight to renderer routing.
                if (!this.talkingLayoutDone)
                {
                    this.talkingLayoutDone = true;

                    remoteContainer.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    controlPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.VISIBLE);
                    cameraControls.setVisibility(View.VISIBLE);
                    smallVideoControls.setVisibility(View.VISIBLE);
                    topBar.setVisibility(View.GONE);
                    answerPanel.setVisibility(View.GONE);
                    hintText.setText(R.string.VideoChatBottomHintCallee);

                    // 视频区域按4:3计算高度
                    int localHeight = screenSize.x * 4 / 3;
                    int bottomHeight = getResources().getDimensionPixelOffset(R.dimen.video_chat_control_height);
                    // The video height is width × 4/3. On a 1080×2340 screen with 600 px of
                    // controls, 1440 + 600 fits, so the bottom grows to 900. On 1080×1920, 2040 is
                    // too tall, so video shrinks to 1320 and the bottom keeps 600.
                    if (localHeight + bottomHeight > screenSize.y)
                    {
                        localHeight = screenSize.y - bottomHeight;
                    }
                    else
                    {
                        bottomHeight = screenSize.y - localHeight;
                    }

                    RelativeLayout.LayoutParams localLayout = (RelativeLayout.LayoutParams) localContainer.getLayoutParams();
                    localLayout.height = localHeight;
                    localContainer.setLayoutParams(localLayout);

                    RelativeLayout.LayoutParams bottomLayout = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    // The map panel is the bottom height less the zoom bar height, while the
                    // control overlay covers the whole bottom height.
                    bottomLayout.height = bottomHeight - getResources().getDimensionPixelOffset(R.dimen.gaode_zoom_bar_height);
                    bottomPanel.setLayoutParams(bottomLayout);

                    RelativeLayout.LayoutParams controlLayout = (RelativeLayout.LayoutParams) controlPanel.getLayoutParams();
                    controlLayout.height = bottomHeight;
                    controlPanel.setLayoutParams(controlLayout);

                    // Any earlier auto-hide is cancelled so the controls stay visible for a full 3
                    // s after the call connects.
                    handler.removeCallbacks(hideControlsRunnable);
                    handler.postDelayed(hideControlsRunnable, 3000L);

                    updateLocation();
                    startTimer();
                }

                // The peer's account, whose remote stream is bound below.
                String callAccount;
                if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_In)
                {
                    callAccount = chatItem.getCaller();
                }
                else
                {
                    callAccount = chatItem.getCallee();
                }

                // 判断大视频渲染，默认大视频为对方
                if (smallVideoSwapped)
                {
                    // Both streams are first unbound with a null renderer and then rebound, so
                    // neither renderer is still attached to the other stream when it is
                    // reassigned. Swapped means the peer goes to the small remoteRenderer and the
                    // own camera to the large localRenderer.
                    AVChatManager.getInstance().setupRemoteVideoRender(callAccount, null, false, 0);
                    AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
                    AVChatManager.getInstance().setupRemoteVideoRender(callAccount, remoteRenderer, false, 2);
                    AVChatManager.getInstance().setupLocalVideoRender(localRenderer, false, 2);
                }
                else
                {
                    // The default routing puts the peer in the large localContainer and the own
                    // camera in the small remoteContainer, the reverse of the renderer names.
                    AVChatManager.getInstance().setupRemoteVideoRender(callAccount, null, false, 0);
                    AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
                    AVChatManager.getInstance().setupRemoteVideoRender(callAccount, localRenderer, false, 2);
                    AVChatManager.getInstance().setupLocalVideoRender(remoteRenderer, false, 2);
                }
                break;

            default:
                // The end text comes from the end code set by whichever handler ended the call,
                // for example PeerBusy or LocalHangup.
                Toast.makeText(this, AppManager.getInstance().getVideoChatPresenter().getCallEndText(this, chatItem), Toast.LENGTH_SHORT).show();
                endCall();
                break;
        }
    }

    /**
     * Stops the timer and any ring or vibration, then plays the termination tone once. The screen
     * finishes after 2 s, during which the tone plays and the toast is visible.
     */
    private void endCall()
    {
        stopTimer();
        stopRing();
        stopVibrate();
        playRingTone("call_term.mp3", false);

        // A separate Handler is used, so onDestroy's removeCallbacks on the shared handler never
        // cancels this delayed finish.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, 2 * 1000);
    }

    public void onClickSwitchCamera(View v)
    {
        // Null until startVideo has run, for example while the permission dialog is still open, so
        // the tap is ignored then.
        if (cameraCapturer != null)
        {
            cameraCapturer.switchCamera();
        }
    }

    /**
     * Called by the hang-up button and by the permission result with a null view. The hang-up is
     * sent first; the end code then depends on the state and direction.
     */
    public void onClickHangUp(View v)
    {
        // 发起挂断
        AppManager.getInstance().getVideoChatPresenter().hangUp(chatItem.getCallID());

        // Before connecting, the end code is LocalCancel for an outgoing call and LocalReject for
        // an incoming one. From StartConnect on, it is LocalHangup. An already ended call only
        // resends the hang-up.
        switch (chatItem.getCallState())
        {
            case CallState_Init:
            case CallState_Pending:
                // 正常结束
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
                {
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_LocalCancel);
                }
                else
                {
                    chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_LocalReject);
                }

                refreshUI();
                break;

            case CallState_StartConnect:
            case CallState_Connecting:
            case CallState_Talking:
                // 正常结束
                chatItem.setCallState(ChatItemInfo.CallState.CallState_End);
                chatItem.setEndCode(ChatItemInfo.CallEndCode.CallEndCode_LocalHangup);

                refreshUI();
                break;
        }
    }

    public void onClickAnswer(View view)
    {
        if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Pending)
        {
            AppManager.getInstance().getVideoChatPresenter().acceptCall(chatItem.getCallID());
            // Accepting moves the call to Connecting, which silences the ring. Talking follows
            // only when onUserJoined fires.
            chatItem.setCallState(ChatItemInfo.CallState.CallState_Connecting);

            refreshUI();
        }
    }

    /**
     * Flips which container shows the peer. Outside Talking, the refresh only re-runs the current
     * state's branch.
     */
    public void onClickSmallVideo(View v)
    {
        smallVideoSwapped = !smallVideoSwapped;
        refreshUI();
    }

    public void onClickBlankArea(View view)
    {
        toggleControls();
    }

    /**
     * Only works while talking. Hidden controls are shown and auto-hide after 10 s. Visible ones
     * are hidden at once by running the same hide Runnable.
     */
    private void toggleControls()
    {
        if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Talking)
        {
            if (bottomBar.getVisibility() == View.GONE)
            {
                durationText.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                controlPanel.setVisibility(View.VISIBLE);

                handler.removeCallbacks(hideControlsRunnable);
                handler.postDelayed(hideControlsRunnable, 10000L);
            }
            else
            {
                // Removing the pending hide first means it cannot run a second time later.
                handler.removeCallbacks(hideControlsRunnable);
                handler.post(hideControlsRunnable);
            }
        }
    }

    /**
     * Left empty, so the call screen can only be left by hanging up or by the call ending.
     */
    @Override
    public void onBackPressed()
    {
        // 禁止返回键退出
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Both volume keys adjust the voice call stream and show the volume UI. Returning true
        // stops the default handling from changing another stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // 调节呼叫音量
            int flag = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null)
            {
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, flag, AudioManager.FLAG_SHOW_UI);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Android 6.0 权限检查
     */
    private void checkPermissions()
    {
        // Below API 23, permissions are granted at install time, so video starts directly.
        // Otherwise camera and microphone must both be granted, or they are requested with code
        // 1000.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                startVideo();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1000);
            }
        }
        else
        {
            startVideo();
        }
    }

    /**
     * Android 6.0 权限回调
     *
     * @param requestCode  请求值
     * @param permissions  权限
     * @param grantResults 权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // An empty result, which happens when the request is interrupted, or any denied permission
        // hangs up the call. Video starts only when every permission was granted.
        if (requestCode == 1000)
        {
            if (grantResults.length == 0)
            {
                onClickHangUp(null);
                return;
            }
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    onClickHangUp(null);
                    return;
                }
            }
            startVideo();
        }
    }

    /**
     * Does nothing if a timer already runs, so repeated Talking refreshes cannot start a second
     * one. It ticks on a background thread every 1000 ms, starting immediately.
     */
    private void startTimer()
    {
        if (durationTimer != null)
        {
            return;
        }

        // elapsedSeconds starts equal to startTime, so the first tick shows 00:00 whatever the
        // stored start time is. After 75 ticks, elapsed is 75 and the text is "01:15".
        final long startTime = chatItem.getStartTime();
        elapsedSeconds = startTime;
        durationTimer = new Timer();
        durationTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                final long elapsed = elapsedSeconds - startTime;
                final String text = String.format(Locale.getDefault(), "%02d:%02d", elapsed / 60, elapsed % 60);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        durationText.setText(text);

                        // 通话超时处理
                        long time = maxCallSeconds - elapsed;
                        // With maxCallSeconds = 300, the warning appears from elapsed 270 on. With
                        // a limit of 0, it appears on the first tick.
                        if (time <= 30)
                        {
                            networkText.setText(R.string.VideoChatNetworkTimeOutDescription);
                            timeoutWarned = true;
                        }
                    }
                });

                // Incremented after elapsed was captured, so the UI Runnable shows the value from
                // before the increment.
                elapsedSeconds++;
            }
        }, 0, 1000);
    }

    /**
     * Also resets the counter, so a later startTimer starts from a clean state.
     */
    private void stopTimer()
    {
        if (durationTimer != null)
        {
            durationTimer.cancel();
            durationTimer = null;
            elapsedSeconds = 0;
        }
    }

    private void playRingTone(String filename, boolean repeat)
    {
        // stopRing releases and clears any previous player, so the null check below always creates
        // a fresh MediaPlayer.
        stopRing();

        if (!canPlayRing())
        {
            return;
        }

        if (ringPlayer == null)
        {
            ringPlayer = new MediaPlayer();
        }

        try
        {
            // Tones are read from the app assets under audio/video_chat_ring_tone. Any error
            // opening or preparing one is only printed, and the call goes on silently.
            AssetFileDescriptor afd = getAssets().openFd("audio/video_chat_ring_tone" + File.separator + filename);
            ringPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Pending loops call_pending.mp3, while endCall plays call_term.mp3 once.
            ringPlayer.setLooping(repeat);
            ringPlayer.prepare();
            ringPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopRing()
    {
        if (ringPlayer != null)
        {
            if (ringPlayer.isPlaying())
            {
                ringPlayer.stop();
            }
            // The player is released and cleared even when not playing, because it could be left
            // prepared but stopped.
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    private void startVibrate()
    {
        stopVibrate();

        if (!canVibrate())
        {
            return;
        }

        if (vibrator == null)
        {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator != null && vibrator.hasVibrator())
        {
            // Android reads the pattern as 1000 ms off, then 2000 ms on, and repeat index 0 loops
            // it until stopVibrate cancels.
            long[] pattern = {1000, 2000};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibrate()
    {
        if (vibrator != null)
        {
            vibrator.cancel();
            // Cleared so startVibrate fetches the service again next time.
            vibrator = null;
        }
    }

    private boolean canPlayRing()
    {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The ring plays only in normal ringer mode. If the AudioManager is missing, playing is
        // allowed.
        return manager == null || manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private boolean canVibrate()
    {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null)
        {
            // Vibration is refused in normal mode when ringer vibration is set off, and in silent
            // mode. It is allowed in vibrate mode, in normal mode with vibration on, or without an
            // AudioManager.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_OFF)
            {
                return false;
            }
            else if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            {
                return false;
            }
        }

        return true;
    }

    private void setCallPending()
    {
        // Only an Init call can become Pending, so the several callers (onCreate, the 10 s
        // Runnable, the control observer) post a single 45 s timeout, chosen by direction.
        if (chatItem.getCallState() == ChatItemInfo.CallState.CallState_Init)
        {
            if (chatItem.getCallDirection() == ChatItemInfo.CallDirection.CallDirection_Out)
            {
                handler.postDelayed(outgoingTimeoutRunnable, 45 * 1000);
            }
            else
            {
                handler.postDelayed(incomingTimeoutRunnable, 45 * 1000);
            }

            chatItem.setCallState(ChatItemInfo.CallState.CallState_Pending);
            refreshUI();
        }
    }

    private void showNotification()
    {
        // Not shown for an ended call, so a call that finished while backgrounded leaves no
        // notification.
        if (notifier != null && chatItem != null && chatItem.getCallState() != ChatItemInfo.CallState.CallState_End)
        {
            notifier.setNotificationVisible(true);
        }
    }

    private void hideNotification()
    {
        if (notifier != null)
        {
            notifier.setNotificationVisible(false);
        }
    }

    /**
     * Builds a token request with one step and asks the watch config model to fetch the member's
     * current state. The step may run several times: it waits while the request is in flight and
     * acts once it is done.
     */
    public void requestWatchLocation()
    {
        final TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // Nothing is decided while the request is still being fetched.
                if (tokenRequest.state == OurRequest.ResRequestState.Getting)
                {
                    return;
                }

                if (tokenRequest.isDone())
                {
                    // Result code 10000 with a real fix saves the status with that code and
                    // reverse-geocodes the position, which leads to geoCodeCallback. Any other
                    // outcome builds a new request.
                    if (tokenRequest.resultCode == 10000)
                    {
                        watchStatus = (WatchStatusInfo) tokenRequest.extras.get("watch_currentstate");
                        // Location type 0 means no fix yet, so another request is sent right away.
                        if (watchStatus.getLocationType() == 0)
                        {
                            requestWatchLocation();
                            return;
                        }

                        watchStatus.setFinishCode(tokenRequest.resultCode);
                        AppManager.getInstance().getWatchConfigModel().saveWatchStatus(watchStatus);

                        Double setLat = watchStatus.getFormatLat();
                        Double setLng = watchStatus.getFormatLng();
                        mapController.reverseGeoCode(geoCodeCallback, new LocalLatLng(setLat, setLng, 11));
                        return;
                    }

                    // 其它情况重新请求
                    requestWatchLocation();
                }
            }
        });
        // Started after the step is added, so the step is in place before the model runs it.
        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(tokenRequest, member.getId(), 0, 0);
    }

    // 若存在Poi，使用Poi名称
    private String getAddressText(GeoCodeResultInfo result)
    {
        // When the result has POIs, the first POI's name is put into the location text and
        // followed by the description string. Otherwise the simple address is used.
        if (result.getPoiInfoList() != null && !result.getPoiInfoList().isEmpty())
        {
            String poiName = ((MapPoiInfo) result.getPoiInfoList().get(0)).getName();
            String locationFormat = getString(R.string.VideoChatLocationText, poiName);
            String addressFormat = getString(R.string.VideoChatLocationDescription);
            return locationFormat + addressFormat;
        }

        return result.getSimpleAddress();
    }

    /**
     * Colors the location time label by the age of the fix. More than 5 minutes (300000 ms) gives
     * orange text on an orange background. For example, a 6-minute-old fix is orange, and anything
     * newer is white text on red.
     */
    private void updateTimeColor()
    {
        long current = Calendar.getInstance().getTimeInMillis();

        if (current - lastLocationTime > 5 * 60 * 1000)
        {
            locationTimeText.setTextColor(getResources().getColor(R.color.clrOrange));
            locationTimeText.setBackground(getResources().getDrawable(R.drawable.chat_floader_background_orange));
        }
        else
        {
            locationTimeText.setTextColor(getResources().getColor(R.color.clrWhite));
            locationTimeText.setBackground(getResources().getDrawable(R.drawable.chat_floader_background_red));
        }
    }
}
