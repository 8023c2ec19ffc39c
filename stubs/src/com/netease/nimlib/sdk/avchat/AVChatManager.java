// Stand-in for the NetEase NIM SDK (not served by any registry): one video call at a time with a
// device. The device at the other end answers, rings, hangs up or joins only when a test tells it
// to, through the simulate methods, which deliver on the caller's thread. Answers to the app's
// own requests are posted to the main looper. Media calls only keep their state: the renderer is
// a plain view and no camera or network is used.
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVChatManager {

    /** Answer to a request naming a chat id that is neither the current call nor a ringing one. */
    private static final int CODE_NO_SUCH_CALL = 404;

    private static AVChatManager instance;

    private long nextChatId = 1000;
    /** The call in progress: an outgoing one from call2, or an incoming one once accepted. */
    private long currentChatId;
    private AVChatData currentCall;
    /** Incoming calls offered by simulateIncomingCall and not yet accepted or hung up. */
    private final Map<Long, AVChatData> ringingCalls = new LinkedHashMap<>();

    private final List<AVChatStateObserver> stateObservers = new ArrayList<>();
    private final List<Observer<AVChatData>> incomingCallObservers = new ArrayList<>();
    private final List<Observer<AVChatCommonEvent>> hangUpObservers = new ArrayList<>();
    private final List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new ArrayList<>();
    private final List<Observer<AVChatControlEvent>> controlObservers = new ArrayList<>();

    private boolean rtcEnabled;
    private boolean videoEnabled;
    private boolean videoPreviewing;
    private AVChatCameraCapturer videoCapturer;
    private AVChatSurfaceViewRenderer localRender;
    private final Map<String, AVChatSurfaceViewRenderer> remoteRenders = new HashMap<>();
    private AVChatParameters parameters;

    private AVChatManager() {
    }

    public static synchronized AVChatManager getInstance() {
        if (instance == null) {
            instance = new AVChatManager();
        }
        return instance;
    }

    /** Drops the instance with its calls and observers; NIMClient.reset calls it. */
    public static synchronized void reset() {
        instance = null;
    }

    // ---- calls ----

    /** Places an outgoing call: it gets the next chat id and becomes the current call. */
    public void call2(String account, AVChatType type, AVChatNotifyOption option,
                      AVChatCallback<AVChatData> callback) {
        long chatId = nextChatId++;
        currentChatId = chatId;
        currentCall = new AVChatData(chatId, account, type);
        succeed(callback, currentCall);
    }

    /** Answers a ringing incoming call, which becomes the current call. */
    public void accept2(long chatId, AVChatCallback<Void> callback) {
        AVChatData call = ringingCalls.remove(chatId);
        if (call != null) {
            currentChatId = chatId;
            currentCall = call;
        }
        if (chatId != 0 && chatId == currentChatId) {
            succeed(callback, null);
        } else {
            fail(callback, CODE_NO_SUCH_CALL);
        }
    }

    /** Ends the current call, or turns away a ringing one. */
    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        if (chatId != 0 && chatId == currentChatId) {
            endCurrentCall();
            succeed(callback, null);
        } else if (ringingCalls.remove(chatId) != null) {
            succeed(callback, null);
        } else {
            fail(callback, CODE_NO_SUCH_CALL);
        }
    }

    /** Sends a command to the other end of the current call or of a ringing one. */
    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        if ((chatId != 0 && chatId == currentChatId) || ringingCalls.containsKey(chatId)) {
            succeed(callback, null);
        } else {
            fail(callback, CODE_NO_SUCH_CALL);
        }
    }

    /** The current call's id, 0 when there is none. */
    public long getCurrentChatId() {
        return currentChatId;
    }

    // ---- media: state only ----

    public void enableRtc() {
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void startVideoPreview() {
        videoPreviewing = true;
    }

    public void stopVideoPreview() {
        videoPreviewing = false;
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
        videoCapturer = capturer;
    }

    /** A null renderer unbinds the local video. */
    public void setupLocalVideoRender(AVChatSurfaceViewRenderer renderer, boolean mirror, int scalingType) {
        localRender = renderer;
    }

    /** A null renderer unbinds the account's video. */
    public void setupRemoteVideoRender(String account, AVChatSurfaceViewRenderer renderer, boolean mirror,
                                       int scalingType) {
        if (renderer == null) {
            remoteRenders.remove(account);
        } else {
            remoteRenders.put(account, renderer);
        }
    }

    public void setParameters(AVChatParameters parameters) {
        this.parameters = parameters;
    }

    // ---- observers: register true adds, false removes ----

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        update(stateObservers, observer, register);
    }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        update(incomingCallObservers, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        update(hangUpObservers, observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        update(calleeAckObservers, observer, register);
    }

    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        update(controlObservers, observer, register);
    }

    // ---- test hooks: what the device at the other end does ----

    /** A device calls this phone: the call rings until it is accepted or hung up. */
    public void simulateIncomingCall(AVChatData call) {
        ringingCalls.put(call.getChatId(), call);
        for (Observer<AVChatData> observer : new ArrayList<>(incomingCallObservers)) {
            observer.onEvent(call);
        }
    }

    /** The called device answers the outgoing call; a rejection or busy ends it. */
    public void simulateCalleeAck(AVChatCalleeAckEvent event) {
        if (event.getEvent() != AVChatEventType.CALLEE_ACK_AGREE) {
            endCurrentCall();
        }
        for (Observer<AVChatCalleeAckEvent> observer : new ArrayList<>(calleeAckObservers)) {
            observer.onEvent(event);
        }
    }

    /** The other end hangs up: the current call ends and ringing calls stop ringing. */
    public void simulateHangUp(AVChatCommonEvent event) {
        endCurrentCall();
        ringingCalls.clear();
        for (Observer<AVChatCommonEvent> observer : new ArrayList<>(hangUpObservers)) {
            observer.onEvent(event);
        }
    }

    /** The other end sends a control command. */
    public void simulateControl(AVChatControlEvent event) {
        for (Observer<AVChatControlEvent> observer : new ArrayList<>(controlObservers)) {
            observer.onEvent(event);
        }
    }

    /** The other end joins the media channel: onUserJoined, then onCallEstablished. */
    public void simulateUserJoined(String account) {
        for (AVChatStateObserver observer : new ArrayList<>(stateObservers)) {
            observer.onUserJoined(account);
            observer.onCallEstablished();
        }
    }

    /** The other end drops out of the media channel; the app decides whether to hang up. */
    public void simulateUserLeave(String account, int event) {
        for (AVChatStateObserver observer : new ArrayList<>(stateObservers)) {
            observer.onUserLeave(account, event);
        }
    }

    // ---- test hooks: what the media would be drawn into ----

    /** The camera capturer set up last, null before. */
    public AVChatCameraCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /** The view the phone's own video is bound to, null when unbound. */
    public AVChatSurfaceViewRenderer getLocalVideoRender() {
        return localRender;
    }

    /** The view the account's video is bound to, null when unbound. */
    public AVChatSurfaceViewRenderer getRemoteVideoRender(String account) {
        return remoteRenders.get(account);
    }

    // ---- helpers ----

    private void endCurrentCall() {
        currentChatId = 0;
        currentCall = null;
    }

    private static <T> void update(List<T> list, T observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }

    private static <T> void succeed(final AVChatCallback<T> callback, final T value) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }

    private static void fail(final AVChatCallback<?> callback, final int code) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code);
            }
        });
    }
}
