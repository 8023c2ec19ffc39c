/*
 * Routes JSON push payloads to app models and UI according to their cmd field. handlePushMessage
 * parses the content and drops pushes addressed to another user. Depending on the command, it
 * updates shared models through AppManager (unread counts, remote operation states, and subjects
 * that observers listen to). It also posts a system notification when the app is not in the
 * foreground, or shows a toast or dialog when it is. Watch-list and growth-plan refreshes go
 * through TokenRequest objects, whose single step waits out the Getting state. pollRemoteStatus
 * sends a device update again 30 seconds after each finished reply whose code is neither 10000 nor
 * 10002.
 */
package com.obsalin.watch2.Iflytek.Framework;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Common.Helper.ChannelHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteOperationInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResSyncStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.GrowthPlan.RewardExchangeReviewActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.UI.VideoChat.VideoChatManager;

import java.util.List;

public class PushMessageHandler {
    public void handlePushMessage(Context context, String pushId, String pushContent) {
        JSONObject contentObject;
        try {
            // Content that fastjson cannot parse ends handling silently, so nothing is shown or
            // counted.
            contentObject = JSON.parseObject(pushContent);
        } catch (Exception err) {
            return ;
        }
        // A push carrying a userid is handled only when it matches the logged-in user's id; a
        // missing or empty userid applies to whoever is logged in.
        String uId = contentObject.getString("userid");
        if(!TextUtils.isEmpty(uId) && !uId.equals(AppManager.getInstance().getUserModel().getUser().getId()))
            return;

        String title = contentObject.getString("alertTitle");
        String alert = contentObject.getString("alert");
        String cmd = contentObject.getString("cmd");
        // Absent fields become empty strings. cmd in particular must not be null, because a Java
        // switch on a null String throws NullPointerException. Title is still checked for
        // emptiness before any notification is posted.
        if(title == null)
            title = "";
        if(alert == null)
            alert = "";
        if(cmd == null)
            cmd = "";

        // Measured once per push, so every branch below acts on the same foreground or background
        // reading.
        boolean isBackground = isAppInBackground(context);
        // Tapping a notification broadcasts the raw push content to NotificationActionReceiver.
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.putExtra("content", pushContent);
        PendingIntent
                pendingIntent = PendingIntent.getBroadcast(context, pushContent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        switch (cmd) {
            case "msg":
                int msgType = contentObject.getIntValue("type");
                // Types 10 and 11 only refresh the video call state, with no notification and no
                // unread change. Every other type raises its group's unread count by one, in the
                // foreground too.
                if(msgType == 10 || msgType == 11) {
                    AppManager.getInstance().getVideoChatPresenter().refreshCallState((VideoChatManager.Callback) null);
                }else {
                    if(isBackground && !TextUtils.isEmpty(title))
                        showNotification(context, ChannelHelper.getChatChannelId(context), title, alert, pushId, pendingIntent);
                    String groupId = contentObject.getString("groupid");
                    AppManager.getInstance().getSharedListModel().addUnreadCount(groupId, 1);
                }
                break;
            case "kicked":
                // The kick-out dialog appears only in the foreground, and not when the login
                // screen is already on top.
                if(isBackground || ActivityTracker.getCurrentActivity() instanceof UserLoginActivity)
                    break;
                ErrorDialogHelper.showErrorCode(ActivityTracker.getCurrentActivity(), R.string.notice_kickout, 10002);
                break;
            case "bind":
                int bindType = contentObject.getIntValue("optype");
                // optype 1 only notifies in the background, 2 refreshes watches and toasts
                // success, and 3 toasts failure. Every optype, known or not, ends with
                // refreshDevices below.
                if(bindType == 1){
                    if (isBackground) {
                        if (!TextUtils.isEmpty(title))
                            showNotification(context, ChannelHelper.getNoticeChannelId(context), title, alert, pushId, pendingIntent);
                    }
                }else if(bindType == 2){
                    // refreshWatches and refreshDevices send the same watch-list request, so
                    // optype 2 asks for the list twice.
                    refreshWatches();
                    if (!isBackground)
                        Toast.makeText(context, context.getString(R.string.bind_watch_success), Toast.LENGTH_LONG).show();
                }else if(bindType == 3){
                    if (!isBackground){
                        Toast.makeText(context, context.getString(R.string.bind_watch_fail), Toast.LENGTH_LONG).show();
                    }
                }
                refreshDevices();
                break;
            case "notify":
                if (isBackground) {
                    if(!TextUtils.isEmpty(title))
                        showNotification(context, ChannelHelper.getNoticeChannelId(context), title, alert, pushId, pendingIntent);
                }
                refreshDevices();
                break;
            case "photograph":
                {
                    String watchId = contentObject.getString("watchid");
                    contentObject.getString("prid");
                    int photoRet = contentObject.getIntValue("result");
                    // Only result 10000 is acted on: unread slot 1 of that watch goes up by one (2
                    // becomes 3) and the camera operation is marked successful. Any other result
                    // changes nothing here.
                    if(photoRet == 10000){
                        int unread = AppManager.getInstance().getRemoteModel().getUnreadCount(watchId, 1);
                        AppManager.getInstance().getRemoteModel().setUnreadCount(watchId, 1, unread+1);
                        AppManager.getInstance().getRemoteModel().setOperationState(watchId, RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA,
                                RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_SUCCESS);
                    }
                }
                break;
            case "tape":
                {
                    String watchId = contentObject.getString("watchid");
                    contentObject.getString("prid");
                    int photoRet = contentObject.getIntValue("result");
                    // Unlike photograph, a result other than 10000 marks the voice operation
                    // failed; success raises unread slot 3 by one.
                    if(photoRet == 10000){
                        int unread = AppManager.getInstance().getRemoteModel().getUnreadCount(watchId, 3);
                        AppManager.getInstance().getRemoteModel().setUnreadCount(watchId, 3, unread+1);
                        AppManager.getInstance().getRemoteModel().setOperationState(watchId, RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_VOICE,
                                RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_SUCCESS);
                    }else{
                        AppManager.getInstance().getRemoteModel().setOperationState(watchId, RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_VOICE,
                                RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_FAIL);
                    }
                }
                break;
            case "guard_config_changed":
                // Pushes for a watch other than the current one are ignored. For the current
                // watch, 0 is emitted so that subscribers reload.
                if(contentObject.getString("watchid").equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()))
                {
                    AppManager.getInstance().getGuardModel().getConfigChangedSubject().onNext(0);
                }
                break;
            case "guard_record_update":
                if(contentObject.getString("watchid").equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()))
                {
                    AppManager.getInstance().getGuardModel().getRecordUpdateSubject().onNext(0);
                }
                break;
            case "watch_data_changed":
                String watchId = contentObject.getString("watchid");
                int dataChangeType = contentObject.getIntValue("datatype");
                // Only datatype 3 for the current watch fires the data-changed subject; other
                // datatypes are dropped.
                if(dataChangeType == 3)
                {
                    if(watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()))
                    {
                        AppManager.getInstance().getWatchDataModel().getDataChangedSubject().onNext(0);
                    }
                }
                break;
            case "watch_confirm_async":
                String ackCmd = contentObject.getString("ack_cmd");
                // confirmData is set before the emission, so subscribers that read it during
                // onNext see this push's object. Acks for commands other than msg are ignored.
                if(ackCmd.equals("msg"))
                {
                    AppManager.getInstance().getVideoChatModel().confirmData = contentObject;
                    AppManager.getInstance().getVideoChatModel().confirmObservable.onNext(0);
                }
                break;
            case "new_picture":
                {
                    String watchId_new = contentObject.getString("watchid");
                    // new_picture and new_video raise unread slots 2 and 4 with no result check,
                    // then signal their subjects.
                    int unread = AppManager.getInstance().getRemoteModel().getUnreadCount(watchId_new, 2);
                    AppManager.getInstance().getRemoteModel().setUnreadCount(watchId_new, 2, unread+1);
                    AppManager.getInstance().getRemoteModel().newPictureSubject.onNext(0);
                }
                break;
            case "new_video":
                {
                    String watchId_new = contentObject.getString("watchid");
                    int unread = AppManager.getInstance().getRemoteModel().getUnreadCount(watchId_new, 4);
                    AppManager.getInstance().getRemoteModel().setUnreadCount(watchId_new, 4, unread+1);
                    AppManager.getInstance().getRemoteModel().newVideoSubject.onNext(0);
                }
                break;
            case "growth_plan":
                int optype = contentObject.getIntValue("optype");
                // In the background, optype 1 notifies. In the foreground, it asks over the
                // current activity whether to open the reward review screen for that watch.
                if(optype == 1)
                {
                    if (isBackground) {
                        if (!TextUtils.isEmpty(title))
                            showNotification(context, ChannelHelper.getNoticeChannelId(context), title, alert, pushId, pendingIntent);
                    } else {
                        WatchInfo watch = AppManager.getInstance().getWatchManagerModel().getWatch(contentObject.getString("watchid"));
                        // This return leaves handlePushMessage entirely, not just the switch, when
                        // the watch is not in the local list.
                        if(watch == null)
                            return ;
                        RewardInfo rewardInfo = new RewardInfo(contentObject.getJSONObject("data"));
                        // With no tracked activity, no dialog is shown and the push has no
                        // foreground effect.
                        if(ActivityTracker.getCurrentActivity() != null) {
                            // Final copy captured by the positive-button listener.
                            final WatchInfo finalWatch = watch;
                            new CommonDialog.Builder(ActivityTracker.getCurrentActivity())
                                    .setTitle(R.string.notice_reward_reviews)
                                    .setMessage(String.format(context.getString(R.string.notice_reward_reviews_content), watch.getName(), rewardInfo.getIntegralCost(), rewardInfo.getTitle())).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The activity is looked up again at click time, so
                                            // the review screen is started from whatever activity
                                            // is current then.
                                            Intent intent = new Intent(ActivityTracker.getCurrentActivity(), RewardExchangeReviewActivity.class);
                                            intent.putExtra("INTENT_KEY_WATCH_ID", finalWatch.getId());
                                            // CLEAR_TOP with SINGLE_TOP brings an existing review
                                            // activity to the front and drops the ones above it,
                                            // instead of stacking a second copy.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            ActivityTracker.getCurrentActivity().startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(true).setCanceledOnTouchOutside(true).show();
                        }
                    }
                }else if(optype == 7)
                {
                    // optype 7 notifies only in the background, but refreshes today's growth plan
                    // in both states.
                    if (isBackground) {
                        if(!TextUtils.isEmpty(title))
                            showNotification(context, ChannelHelper.getNoticeChannelId(context), title, alert, pushId, pendingIntent);
                    }
                    refreshGrowthPlan();
                }
                break;
            case "res_sync_changed":
                {
                    String watchId_new = contentObject.getString("watchid");
                    // device_flow values 4, 5 and 25 become the upload status, and 5 also stores
                    // device_confirm_result as the finished extra code. Other values leave the
                    // status as the constructor set it, and the item is saved only if that status
                    // is not -1.
                    int pushSendStatus = contentObject.getIntValue("device_flow");
                    RemoteResSyncStatusInfo item = new RemoteResSyncStatusInfo();
                    item.setRecordTime(contentObject.getLongValue("record_time"));
                    if(pushSendStatus == 4){
                        item.setUploadStatus(pushSendStatus);
                    }else if(pushSendStatus == 5){
                        item.setUploadStatus(pushSendStatus);
                        item.setFinishedExtraCode(contentObject.getIntValue("device_confirm_result"));
                    }else if(pushSendStatus == 25){
                        item.setUploadStatus(pushSendStatus);
                    }
                    if(item.getUploadStatus() != -1)
                        AppManager.getInstance().getRemoteModel().setResSyncStatus(watchId_new, item);
                }
                break;
        }
    }
    /**
     * Posts one auto-cancelling notification on the given channel, in a shared group with no
     * summary. setDefaults(-1) equals DEFAULT_ALL, so sound, vibration and lights all use their
     * defaults.
     */
    private void showNotification(Context mCtx, String channelId, String title, String desc, String key, PendingIntent pendingIntent) {
        NotificationManager mNM = (NotificationManager) mCtx.getSystemService(mCtx.NOTIFICATION_SERVICE);
        if(mNM == null)
            return ;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx, channelId)
                .setContentTitle(title)
                .setContentText(desc)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setDefaults(-1)
                .setAutoCancel(true)
                .setGroupSummary(false)
                .setGroup("group")
                .setOnlyAlertOnce(false)
                .setContentIntent(pendingIntent);

        // The fixed tag plus the hash of pushId as id means a repeated pushId replaces its earlier
        // notification. A null pushId always uses id 0, so such pushes overwrite each other.
        mNM.notify("XPush_BabyWatch_Notification", key == null ? 0 : key.hashCode(), mBuilder.build());
    }

    /**
     * Asks for the watch list with a token-carrying request. Its one step returns while the
     * request is still Getting, and after that only calls isDone.
     */
    private void refreshWatches() {
        final TokenRequest request = new TokenRequest();
        request.steps
                .add(new RequestStep() {
                    @Override
                    public void execute() {
                        if (request.state == OurRequest.ResRequestState.Getting)
                            return;
                        request.isDone();
                    }
                });
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
    }
    /**
     * Sends the same request as refreshWatches; it is called by the bind and notify pushes.
     */
    private void refreshDevices() {
        final TokenRequest request = new TokenRequest();
        request.steps
                .add(new RequestStep() {
                    @Override
                    public void execute() {
                        if (request.state == OurRequest.ResRequestState.Getting)
                            return;
                        request.isDone();
                    }
                });
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
    }

    /**
     * Requests growth plan data for a one-day range, today to today, using the same waiting step.
     */
    public void refreshGrowthPlan() {
        final TokenRequest request = new TokenRequest();
        request.steps
                .add(new RequestStep() {
                    @Override
                    public void execute() {
                        if (request.state == OurRequest.ResRequestState.Getting)
                            return;
                        request.isDone();
                    }
                });
        AppManager.getInstance().getGrowthPlanModel().requestGrowthPlan(request, DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }

    // True unless the app's process is in the foreground
    private boolean isAppInBackground(Context mCtx) {
        ActivityManager activityManager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list, like a missing entry for this package below, counts as foreground,
        // so no notification is posted and the foreground branches run.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(mCtx.getPackageName())) {
                // Any importance other than exactly IMPORTANCE_FOREGROUND, such as visible or
                // service, counts as background.
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this handler object.
     */
    private Handler handler = new Handler();
    public void pollRemoteStatus(final String watchId){
        // Each retry builds a fresh TokenRequest, so the token is read again from the current user
        // every 30 seconds.
        final TokenRequest request = new TokenRequest();
        request.steps
                .add(new RequestStep() {
                    @Override
                    public void execute() {
                        if (request.state == OurRequest.ResRequestState.Getting)
                            return;
                        // retry after 30 seconds unless the server answered 10000 or 10002
                        if (request.isDone()
                                && request.resultCode != 10000
                                && request.resultCode != 10002) {
                            // If the reply leaves resultCode at the Integer.MAX_VALUE set by
                            // TokenRequest, this condition holds and polling continues. A request
                            // that is not done schedules nothing, and the polling stops.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollRemoteStatus(watchId);
                                }
                            }, 30 * 1000);
                        }
                    }
                });
        // updateDid sends the request for this watch, and the step above runs as the request
        // progresses.
        AppManager.getInstance().getUserModel().updateDid(request, watchId);
    }
}
