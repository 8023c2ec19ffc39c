/*
 * Shows the watch's schedules, loads them from the server, lets the user switch each one on or
 * off, and offers optional voice entry of a new schedule. onCreate wires the list and its adapter,
 * subscribes to the schedule model's change subject, which redraws through refreshViews, and to
 * watch-config changes, which reload the list when auto-delete is on; it then starts the first
 * load. Each server call is a TokenRequest whose one step runs as the request changes state: it
 * shows the loading dialog while Getting, and once done it dismisses it and reports any code other
 * than 10000. Both subscriptions are filed under the activity's toString() and removed in
 * onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 日程主页。
 */
public class ScheduleActivity extends BaseActivity {
    /**
     * Shared by load and save requests; showLoading takes the previous instance and returns the
     * one to keep, so overlapping requests reuse one dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Null until the first refreshViews, which takes the list from the schedule model.
     */
    private List<ScheduleInfo> schedules;
    private ScheduleAdapter scheduleAdapter;

    private LinearLayout tipLayout;
    private FrameLayout understanderLayout;
    private TextView autoDeleteTip;

    /********************************************************
     *                         保护方法                     *
     ********************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        setTitleRes(R.string.lb_schedule);

        RecyclerView recyclerView = findViewById(R.id.rv_schedule);
        tipLayout = findViewById(R.id.ll_tip);
        understanderLayout = findViewById(R.id.fl_understander);
        autoDeleteTip = findViewById(R.id.tv_schedule_auto_delete);

        // The skin model decides whether the voice-add tip and the voice button appear at all;
        // refreshViews only re-shows the tip when this is still true.
        if (AppManager.getInstance().getWatchSkinModel().isShowScheduleAddSpeech(this)) {
            tipLayout.setVisibility(View.VISIBLE);
            understanderLayout.setVisibility(View.VISIBLE);

            ScheduleUnderstanderButton understanderButton = findViewById(R.id.btn_start);
            if (understanderButton != null) {
                // A failed or empty recognition both show the same retry message. A parsed
                // schedule opens the edit screen under the same extra key used for taps and adds.
                understanderButton.setScheduleUnderstandListener(new ScheduleUnderstanderButton.ScheduleUnderstandListener() {
                    @Override
                    public void onUnderstandError() {
                        new CommonDialog.AlertDialogBuilder(ScheduleActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.tip_format_and_retry)
                                .setPositiveButton(R.string.bt_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onUnderstandEmpty() {
                        new CommonDialog.AlertDialogBuilder(ScheduleActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.tip_format_and_retry)
                                .setPositiveButton(R.string.bt_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onScheduleParsed(ScheduleInfo scheduleInfo) {
                        Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                        intent.putExtra("INTENT_KEY_SCHEDULE_INFO", scheduleInfo);
                        startActivity(intent);
                    }

                    @Override
                    public void onRecordPermissionNeeded() {
                        // 语音输入功能需要【麦克风】权限（请前往设置，施加权限）
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale dialog comes first when the system asks for it, and
                            // its button then requests the permission. Otherwise the request goes
                            // out directly. Below M, permissions are granted at install time and
                            // cannot be requested here, so the user is only sent to settings.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ScheduleActivity.this, Manifest.permission.RECORD_AUDIO)) {
                                new CommonDialog.AlertDialogBuilder(ScheduleActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.msg_explain_voice_permissions)
                                        .setPositiveButton(R.string.bt_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestRecordPermission();
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();

                            } else {
                                requestRecordPermission();
                            }

                        } else {
                            // Puts the microphone permission's name into the go-to-settings text.
                            String message = String.format(getString(R.string.lb_go_permission_setting_format), getString(R.string.lb_record_permission_name));
                            new CommonDialog.AlertDialogBuilder(ScheduleActivity.this)
                                    .setTitle(R.string.lb_no_permission)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.bt_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }

        } else {
            tipLayout.setVisibility(View.GONE);
            understanderLayout.setVisibility(View.GONE);
        }

        if (AppManager.getInstance().getWatchSkinModel().isAutoDeleteEnabled(this)) {
            autoDeleteTip.setVisibility(View.VISIBLE);

        } else {
            autoDeleteTip.setVisibility(View.GONE);
        }

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
            // schedules is still null here; refreshViews later passes the loaded list through
            // setData.
            scheduleAdapter = new ScheduleAdapter(this, schedules, R.layout.item_schedule);
            scheduleAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                    // The edit screen receives a new ScheduleInfo built from the adapter's item
                    // rather than the item itself.
                    intent.putExtra("INTENT_KEY_SCHEDULE_INFO", new ScheduleInfo(scheduleAdapter.getItem(position)));
                    startActivity(intent);
                }
            });

            scheduleAdapter.setOnItemToggleListener(new OnItemToggleListener() {
                @Override
                public void onItemToggle(View toggleView, int position) {
                    // Flips the adapter's own item before saving: 1 becomes 0, and any other value
                    // becomes 1. saveScheduleState flips it back if the server rejects the change.
                    ScheduleInfo scheduleItem= scheduleAdapter.getItem(position);

                    if(scheduleItem.getEnabled()==1){
                        scheduleItem.setEnabled(0);
                    }else{
                        scheduleItem.setEnabled(1);
                    }

                    saveScheduleState(scheduleItem);
                }
            });

            recyclerView.setAdapter(scheduleAdapter);
        }

        // 日程列表
        Subscription subscription = AppManager.getInstance().getScheduleModel().getChangeSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer event) {
                        refreshViews();
                    }
                });
        // Both subscriptions share the toString() key, so the one remove call in onDestroy
        // releases them together.
        SubscriptionManager.add(toString(), subscription);

        // 一处地方修改监听，刷新状态
        subscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
                        // Any config event reloads the list only while timed-out schedules are set
                        // to be auto-deleted (value 1), since the server may have removed some.
                        if (watchConfigInfo != null && watchConfigInfo.getAutoDeleteTimeoutSchedule() == 1) {
                            loadScheduleList();
                        }
                    }
                });
        SubscriptionManager.add(toString(), subscription);

        loadScheduleList();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy keeps later model events from reaching this
        // finished activity.
        SubscriptionManager.remove(toString());
        super.onDestroy();
    }

    public void onClickTvToolbarSetting(View view) {
        Intent intent = new Intent(this, ScheduleSettingActivity.class);
        startActivity(intent);
    }

    public void onClickTvAddSchedule(View v) {
        // The model's schedule for "-1" is sent to the edit screen under the same extra key used
        // for editing.
        ScheduleInfo scheduleInfo = AppManager.getInstance().getScheduleModel().getSchedule("-1");

        Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
        intent.putExtra("INTENT_KEY_SCHEDULE_INFO", scheduleInfo);
        startActivity(intent);
    }

    private void refreshViews() {
        // Replaces the adapter data with the model's current list. The tip hides above three
        // schedules, so with 4 it is hidden. With 3 or fewer it is shown again only if the skin
        // allows voice entry; otherwise it keeps its earlier visibility.
        schedules = AppManager.getInstance().getScheduleModel().getSchedules();
        scheduleAdapter.setData(schedules);
        scheduleAdapter.notifyDataSetChanged();

        if (schedules.size() > 3) {
            tipLayout.setVisibility(View.GONE);

        } else {
            if (AppManager.getInstance().getWatchSkinModel().isShowScheduleAddSpeech(this)) {
                tipLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    // 从服务器获取所有日程信息
    private void loadScheduleList() {
        // The step runs once per request state change. This method only reports progress and
        // errors; the list is redrawn when the model's change subject fires.
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleActivity.this, loadingDialog);

                } else if (request.isDone()) {
                    // 关闭加载对话框
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is the result code treated as success; any other code is shown with
                    // the load-failed message.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ScheduleActivity.this, R.string.pfp_load_watch_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().requestSchedules(request);
    }

    //更新开启状态到服务器，保存数据
    private void saveScheduleState(ScheduleInfo scheduleInfo) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    //显示加载对话框
                    loadingDialog = LoadingDialogHelper.showLoading(ScheduleActivity.this, loadingDialog);

                } else if (request.isDone()) {
                    //关闭加载对话框
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On failure an error dialog is shown and the toggled value set before the
                    // request is flipped back in the item.
                    if (request.resultCode != 10000) {
                        scheduleInfo.setEnabled(scheduleInfo.getEnabled() == 1 ? 0 : 1);
                        // Redraws so the toggle shows the restored value again.
                        scheduleAdapter.notifyDataSetChanged();
                        ErrorDialogHelper.showErrorCode(ScheduleActivity.this, R.string.msg_save_schedule_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(request, scheduleInfo);
    }

    // 请求录音权限
    private void requestRecordPermission() {
        // Request code 202 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                202);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 202: {
                // No results, as happens when the request is interrupted, count as a denial. Both
                // buttons of the confirm dialog only log; a grant needs no action here.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ConfirmDialogHelper.showConfirm(this,
                            getString(R.string.tip_get_voice_recognizer_permission),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            });

                }
                // Other request codes pass through with no action.
                return;
            }
        }
    }

}
