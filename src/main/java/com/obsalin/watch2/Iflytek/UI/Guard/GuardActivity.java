/*
 * Shows the guard screen for the current watch: while guarding is off it lists the configured time
 * periods, school and home addresses and Wi-Fi name, and while it is on it highlights the active
 * period, lists guard records and shows a status line. onCreate subscribes to three guard model
 * observables under the key this.toString(), and onDestroy removes every subscription with that
 * key. Those observables drive refreshViews, requestRecordList and requestGuardInfo. refreshViews
 * reads guard info from the model cache into the guardInfo field on every call, while the records
 * field holds the last list fetched by requestRecordList. The action button turns guarding on or
 * off through toggleGuard, which does not redraw the screen itself; the screen changes only when
 * the model's observables fire.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import com.obsalin.watch2.Iflytek.R;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardModel;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardRecordInfo;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardTimeInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class GuardActivity extends BaseActivity {
    private TextView settingsLink;
    private SwipeRefreshLayout refreshLayout;
    private TextView statusText;
    private ImageView statusIcon;
    private ImageView periodIcon;

    private NestedScrollView closedScrollView;
    private TextView gotoSchoolTime;
    private TextView afterSchoolTime;
    private TextView schoolAddress;
    private TextView homeAddress;
    private TextView wifiName;
    private TextView closedHint;

    private LinearLayout recordLayout;
    private TextView gotoSchoolLabel;
    private TextView afterSchoolLabel;
    private TextView gotoSchoolPeriod;
    private TextView afterSchoolPeriod;
    private RecyclerView recordList;
    private GuardRecordAdapter recordAdapter;

    private Button actionButton;
    /**
     * Reused across toggles: LoadingDialogHelper.showLoading receives the previous instance and
     * its return value replaces it, so dismissLoading works on the dialog currently shown.
     */
    private LoadingDialog loadingDialog;

    /**
     * Last guard info read from the model cache by refreshViews; while it is null the action
     * button only shows a toast, so toggleGuard is never reached with a null value.
     */
    private GuardInfo guardInfo;
    /**
     * Set from the "list" extra on each successful record request, and replaced in refreshViews by
     * a one-entry placeholder when it is null or empty; the entry at index 0 drives the status
     * text.
     */
    private List<GuardRecordInfo> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard);

        initViews();

        // An info change redraws from the cache and also refetches records, because records are
        // requested only here and on record-change events; the watch id passed in is not used.
        Subscription disposable = AppManager.getInstance().getGuardModel().getGuardInfoChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watch) {
                refreshViews();
                requestRecordList();
            }
        });
        // All three subscriptions share the this.toString() key, so the single removeAll in
        // onDestroy releases them together.
        SubscriptionManager.add(this.toString(), disposable);

        // A record change only refetches; the redraw happens when that request succeeds.
        disposable = AppManager.getInstance().getGuardModel().getGuardRecordChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watch) {
                requestRecordList();
            }
        });
        SubscriptionManager.add(this.toString(), disposable);

        // An outdated notice triggers a fresh server request rather than a redraw from the cache.
        disposable = AppManager.getInstance().getGuardModel().getGuardInfoOutdatedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watch) {
                requestGuardInfo();
            }
        });
        SubscriptionManager.add(this.toString(), disposable);

        // The subscriptions are registered first so the reply to this request is caught.
        // refreshViews then draws whatever info is already cached.
        requestGuardInfo();

        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every return to this screen, including returns from the settings and edit
        // screens it starts.
        requestGuardInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same key as onCreate; without this the subscribed actions would keep calling
        // refreshViews and the request methods after the activity is destroyed.
        SubscriptionManager.removeAll(this.toString());
    }

    private void initViews(){
        setTitleRes(R.string.guard_title);

        settingsLink = findViewById(R.id.tv_right);
        settingsLink.setText(R.string.guard_settings_title);
        settingsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuardActivity.this, GuardSettingActivity.class);
                startActivity(intent);
            }
        });

        refreshLayout = findViewById(R.id.swipe_refresh_guard);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.refresh_accent_blue));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than when the reply arrives; this listener
                // never redraws, and any new data appears only through the subscriptions set up in
                // onCreate.
                refreshLayout.setRefreshing(false);
                requestGuardInfo();
            }
        });

        statusText = findViewById(R.id.tv_guard_status);
        // Sets the status text's bottom margin to 6.4% of the display width after layout, e.g. a
        // 1080 px wide display gives 69.12, truncated to 69 px; the cast requires the view's
        // layout params to be FrameLayout params.
        statusText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                float margin = point.x * 0.064F;

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusText.getLayoutParams();
                params.bottomMargin = (int) margin;
                statusText.setLayoutParams(params);

                // Removing the listener makes this run once; setLayoutParams requests another
                // layout, which would otherwise call it again on every pass.
                statusText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        statusIcon = findViewById(R.id.iv_guard_status);
        periodIcon = findViewById(R.id.iv_guard_period);

        closedScrollView = findViewById(R.id.scroll_guard_closed);
        gotoSchoolTime = findViewById(R.id.tv_goto_school_time);
        afterSchoolTime = findViewById(R.id.tv_after_school_time);
        schoolAddress = findViewById(R.id.tv_school_address);
        homeAddress = findViewById(R.id.tv_home_address);
        wifiName = findViewById(R.id.tv_wifi_name);
        closedHint = findViewById(R.id.tv_guard_closed_hint);

        recordLayout = findViewById(R.id.layout_guard_record);
        gotoSchoolLabel = findViewById(R.id.tv_goto_school_label);
        afterSchoolLabel = findViewById(R.id.tv_after_school_label);
        gotoSchoolPeriod = findViewById(R.id.tv_goto_school_period);
        afterSchoolPeriod = findViewById(R.id.tv_after_school_period);
        recordList = findViewById(R.id.rv_guard_record);
        recordList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is kept in a field so refreshViews can hand it the records list and notify
        // it.
        recordList.setAdapter(recordAdapter = new GuardRecordAdapter());

        actionButton = findViewById(R.id.btn_guard_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning guarding off always asks for confirmation. Turning it on requires time
                // periods, home and school to be set, but not Wi-Fi. When the watch config reports
                // power-save mode 1, a notice is shown whose only button goes ahead with the
                // toggle.
                if (guardInfo != null) {
                    if (guardInfo.isGuardEnable()) {
                        new CommonDialog.AlertDialogBuilder(GuardActivity.this)
                                .setTitle(R.string.dialog_title_notice)
                                .setMessage(R.string.guard_close_confirm)
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.action_turn_off, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleGuard();
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        if (guardInfo.getTimeInfo() != null && guardInfo.getHomeSiteInfo() != null && guardInfo.getSchoolSiteInfo() != null) {
                            WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
                            // A missing watch config skips the power-save notice and toggles
                            // straight away.
                            if (info != null && info.getPowerSaveMode() == 1) {
                                new CommonDialog.AlertDialogBuilder(GuardActivity.this)
                                        .setTitle(R.string.dialog_title_notice)
                                        .setMessage(R.string.guard_power_save_notice)
                                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                toggleGuard();
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                toggleGuard();
                            }
                        } else {
                            Toast.makeText(GuardActivity.this, R.string.guard_settings_incomplete, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // The same toast appears when no guard info is cached yet, which keeps
                    // toggleGuard from ever reading a null guardInfo.
                    Toast.makeText(GuardActivity.this, R.string.guard_settings_incomplete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void refreshViews() {
        // Reads only the model cache, with no network call; when nothing is cached for the current
        // watch, every view keeps its previous state.
        guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        if (guardInfo == null) {
            return;
        }

        // In the closed state the settings rows are shown in the scroll view, with "not set" texts
        // for missing items, and the settings link and record layout are hidden; every other state
        // uses the record layout instead.
        if (guardInfo.getCurrentGuardState() == GuardModel.GuardState.GuardState_Close) {
            statusIcon.setImageResource(R.drawable.guard_status_closed);
            closedHint.setVisibility(View.VISIBLE);
            settingsLink.setVisibility(View.GONE);
            closedScrollView.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);

            if (guardInfo.getTimeInfo() != null) {
                String gotoSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodBeginTime())
                        + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodEndTime());
                gotoSchoolTime.setText(gotoSchoolTimeText);

                String afterSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodBeginTime())
                        + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodEndTime());
                afterSchoolTime.setText(afterSchoolTimeText);
                afterSchoolTime.setVisibility(View.VISIBLE);
                periodIcon.setVisibility(View.VISIBLE);
            } else {
                // Without time info only the go-to-school row gets the "not set" text; the
                // after-school row and the period icon are hidden.
                gotoSchoolTime.setText(R.string.value_not_set);
                afterSchoolTime.setVisibility(View.GONE);
                periodIcon.setVisibility(View.GONE);
            }

            if (guardInfo.getSchoolSiteInfo() != null) {
                schoolAddress.setText(guardInfo.getSchoolSiteInfo().getAddress());
            } else {
                schoolAddress.setText(R.string.value_not_set);
            }

            if (guardInfo.getHomeSiteInfo() != null) {
                homeAddress.setText(guardInfo.getHomeSiteInfo().getAddress());
            } else {
                homeAddress.setText(R.string.value_not_set);
            }

            if (guardInfo.getWifiInfo() != null) {
                wifiName.setText(guardInfo.getWifiInfo().getSsid());
            } else {
                wifiName.setText(R.string.value_not_set);
            }

            actionButton.setText(R.string.guard_action_open);
            // Cleared so a status text left from an open state does not remain visible while
            // guarding is closed.
            statusText.setText("");
        } else {
            statusIcon.setImageResource(R.drawable.guard_status_open);
            closedHint.setVisibility(View.GONE);
            settingsLink.setVisibility(View.VISIBLE);
            closedScrollView.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.guard_action_close);

            // An empty or missing list is replaced by one placeholder record: message type 1,
            // stamped with the current time, carrying the empty-list text and a blank location.
            // This lets the adapter show a row and gives records.get(0) an element. Type 1 matches
            // none of the message-type cases below, so each state falls to its default text.
            if (records == null || records.size() <= 0) {
                records = new ArrayList<>();
                GuardRecordInfo recordInfo = new GuardRecordInfo();
                recordInfo.setMsgType(1);
                recordInfo.setRecordTime(System.currentTimeMillis());
                recordInfo.setRecordMsg(getString(R.string.guard_record_empty));
                recordInfo.setLocationInfo(new MsgLocationInfo());
                records.add(recordInfo);
            }

            GuardRecordInfo recordInfo = records.get(0);
            recordAdapter.setRecords(records);
            recordAdapter.notifyDataSetChanged();

            // Time info is read here without a null check; the action button turns guarding on
            // only when time info is set.
            String gotoSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodBeginTime())
                    + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getGotoSchoolPeriodEndTime());
            gotoSchoolPeriod.setText(gotoSchoolTimeText);
            // Both periods are first reset to the gray colors, so that only the period chosen in
            // the switch below ends up blue.
            gotoSchoolPeriod.setTextColor(getResources().getColor(R.color.text_light_gray));
            gotoSchoolLabel.setTextColor(getResources().getColor(R.color.text_dark_gray));

            String afterSchoolTimeText = DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodBeginTime())
                    + "-" + DateUtil.formatHourMinute(guardInfo.getTimeInfo().getAfterSchoolPeriodEndTime());
            afterSchoolPeriod.setText(afterSchoolTimeText);
            afterSchoolPeriod.setTextColor(getResources().getColor(R.color.text_light_gray));
            afterSchoolLabel.setTextColor(getResources().getColor(R.color.text_dark_gray));

            // The status text depends on the type of the latest guard record
            switch (guardInfo.getCurrentGuardState()) {
                case GuardState_Close:
                    //该情况已经处理，这里只是为了switch...case语句id的完整性
                    break;
                case GuardState_Ready:
                    // In the Ready state the text names the next guarded day and its start time,
                    // as computed by buildStatusText.
                    statusText.setText(buildStatusText(guardInfo.getTimeInfo()));
                    break;
                // Here the latest record's message type picks the text: types 7, 12, 13, 16 and 17
                // each set their own string, and any other type, such as the placeholder's 1, gets
                // the generic ready-today text.
                case GuardState_ReadyForTodayGuard:
                    if (recordInfo != null) {
                        switch (recordInfo.getMsgType()) {
                            case 7:
                                statusText.setText(R.string.guard_status_watch_offline);
                                break;
                            case 12:
                                statusText.setText(R.string.guard_status_arrived_school);
                                break;
                            case 13:
                                statusText.setText(R.string.guard_status_arrived_home);
                                break;
                            case 16:
                                statusText.setText(R.string.guard_status_left_school);
                                break;
                            case 17:
                                statusText.setText(R.string.action_continue);
                                break;
                            default:
                                statusText.setText(R.string.guard_status_ready_today);
                                break;
                        }
                    } else {
                        statusText.setText(R.string.guard_status_ready_today);
                    }
                    break;
                // During the go-to-school states only types 7 and 12 have their own text; a latest
                // record of type 13, for example, shows the generic go-to-school text here.
                case GuardState_StartForGotoSchool:
                case GuardState_GuardingForGotoSchool:
                case GuardState_EndForGotoSchool:
                    gotoSchoolPeriod.setTextColor(getResources().getColor(R.color.highlight_blue));
                    gotoSchoolLabel.setTextColor(getResources().getColor(R.color.highlight_blue));

                    if (recordInfo != null) {
                        switch (recordInfo.getMsgType()) {
                            case 7:
                                statusText.setText(R.string.guard_status_watch_offline);
                                break;
                            case 12:
                                statusText.setText(R.string.guard_status_arrived_school);
                                break;
                            default:
                                statusText.setText(R.string.guard_status_goto_school);
                                break;
                        }
                    } else {
                        statusText.setText(R.string.guard_status_goto_school);
                    }
                    break;
                // During the after-school states only types 7 and 13 have their own text; a latest
                // record of type 12 shows the generic after-school text here.
                case GuardState_StartForAfterSchool:
                case GuardState_GuardingForAfterSchool:
                case GuardState_EndForAfterSchool:
                    afterSchoolPeriod.setTextColor(getResources().getColor(R.color.highlight_blue));
                    afterSchoolLabel.setTextColor(getResources().getColor(R.color.highlight_blue));

                    if (recordInfo != null) {
                        switch (recordInfo.getMsgType()) {
                            case 7:
                                statusText.setText(R.string.guard_status_watch_offline);
                                break;
                            case 13:
                                statusText.setText(R.string.guard_status_arrived_home);
                                break;
                            default:
                                statusText.setText(R.string.guard_status_after_school);
                                break;
                        }
                    } else {
                        statusText.setText(R.string.guard_status_after_school);
                    }
                    break;
            }
        }
    }

    /**
     * Builds the next-guard line from the go-to-school start time and the next guarded weekday.
     * Tomorrow and the day after are each matched both unwrapped and modulo 7, so today 6 checks
     * both 7 and 0 for tomorrow. Otherwise the loop finds the smallest listed day and the smallest
     * listed day above today but below 7, with 7 as the starting value.
     */
    private String buildStatusText(GuardTimeInfo timeInfo) {
        String gotoSchoolBeginTime = DateUtil.formatHourMinute(timeInfo.getGotoSchoolPeriodBeginTime());

        List<Integer> weekInfoList = timeInfo.getWeekIntList();
        int todayOfWeek = DateUtil.dayOfWeek(AppManager.getInstance().getGuardModel().getCurrentTime());
        int tomorrowOfWeek = todayOfWeek + 1;
        if (weekInfoList.contains(tomorrowOfWeek) || weekInfoList.contains(tomorrowOfWeek % 7)) {
            String statusText = getString(R.string.guard_next_tomorrow_prefix) + gotoSchoolBeginTime;
            return String.format(getString(R.string.guard_next_format), statusText);
        } else if (weekInfoList.contains(todayOfWeek + 2) || weekInfoList.contains((todayOfWeek + 2) % 7)) {
            String statusText = getString(R.string.guard_next_day_after_tomorrow_prefix) + gotoSchoolBeginTime;
            return String.format(getString(R.string.guard_next_format), statusText);
        } else {
            // The list needs at least one day, since get(0) is read first. Example: days [1, 6]
            // with today 2: days 3 and 4 are absent, the loop gives min 1 and max 6, and
            // contains(6) picks this week's day 6. Days [1, 3] with today 3: max stays 7, which is
            // not listed, so next week's day 1 is shown.
            int nextDayMin = weekInfoList.get(0);
            int nextDayMax = 7;
            for (int dayOfWeek : weekInfoList) {
                if (dayOfWeek < nextDayMin) {
                    nextDayMin = dayOfWeek;
                }

                if (dayOfWeek > todayOfWeek && dayOfWeek < nextDayMax) {
                    nextDayMax = dayOfWeek;
                }
            }

            // A listed day 7 above today also lands here, because the starting value 7 then is in
            // the list.
            if (weekInfoList.contains(nextDayMax)) {
                String statusText = getString(R.string.guard_next_this_week_prefix)
                        + DateUtil.getWeekdayName(this, nextDayMax) + gotoSchoolBeginTime;
                return String.format(getString(R.string.guard_next_format), statusText);
            } else {
                String statusText = getString(R.string.guard_next_week_prefix)
                        + DateUtil.getWeekdayName(this, nextDayMin) + gotoSchoolBeginTime;
                return String.format(getString(R.string.guard_next_format), statusText);
            }
        }
    }

    public void onGuardTimeClick(View view) {
        Intent intent = new Intent(this, GuardTimeSetActivity.class);
        startActivity(intent);
    }

    /**
     * Home is site type 1. With no home site cached, or no guard info at all, this opens the
     * first-time setup screen, otherwise the modify screen; both pass jump type 0.
     */
    public void onGuardFamilyClick(View view) {
        if (guardInfo == null || guardInfo.getHomeSiteInfo() == null) {
            Intent intent = new Intent(this, GuardSiteSetActivity.class);
            intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
            intent.putExtra("INTENT_KEY_SITE_TYPE", 1);
            intent.putExtra("INTENT_KEY_IS_FIRST_SET", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ModifyGuardSiteActivity.class);
            intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
            intent.putExtra("INTENT_KEY_SITE_TYPE", 1);
            intent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
            startActivity(intent);
        }
    }

    /**
     * School is site type 0, with the same choice between the first-time setup screen and the
     * modify screen as for home.
     */
    public void onGuardSchoolClick(View view) {
        if (guardInfo == null || guardInfo.getSchoolSiteInfo() == null) {
            Intent intent = new Intent(this, GuardSiteSetActivity.class);
            intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
            intent.putExtra("INTENT_KEY_SITE_TYPE", 0);
            intent.putExtra("INTENT_KEY_IS_FIRST_SET", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ModifyGuardSiteActivity.class);
            intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
            intent.putExtra("INTENT_KEY_SITE_TYPE", 0);
            intent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
            startActivity(intent);
        }
    }

    /**
     * Wi-Fi always opens the same screen with jump type 0, whatever is cached.
     */
    public void onFamilyWifiClick(View view) {
        Intent intent = new Intent(this, FamilyWifiSetActivity.class);
        intent.putExtra("INTENT_KEY_JUMP_TYPE", 0);
        startActivity(intent);
    }

    /**
     * Any finished result other than 10000 shows an error dialog; success does nothing here, and
     * the screen redraws only when the model's observables fire.
     */
    private void requestGuardInfo() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step can run while the request is still in the Getting state; it returns
                // then and acts only once isDone reports completion.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                if (request.isDone()) {
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(GuardActivity.this, R.string.dialog_title_notice,
                                request.resultCode);
                    }
                }
            }
        });
        // The watch id is read when the request is sent, so a watch switch afterwards does not
        // change which watch this request targets.
        AppManager.getInstance().getGuardModel().requestGuardInfo(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    /**
     * A failed record request shows no error and keeps the previous records and view.
     */
    private void requestRecordList() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                if (request.isDone()) {
                    if (request.resultCode == 10000) {
                        // Unchecked cast of the "list" extra; the result replaces records
                        // wholesale, and refreshViews turns a null or empty list into the
                        // placeholder.
                        records = (List<GuardRecordInfo>)request.extras.get("list");
                        refreshViews();
                    }
                }
            }
        });
        AppManager.getInstance().getGuardModel().requestGuardRecordList(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    /**
     * Sends the opposite of the current enable flag under the "enable" key. guardInfo must be
     * non-null, which the action button checks before any path reaches here. A loading dialog is
     * shown while the request is in Getting and dismissed on completion, with an error dialog for
     * any code other than 10000.
     */
    private void toggleGuard() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GuardActivity.this, loadingDialog);
                    return;
                }

                if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(GuardActivity.this, R.string.dialog_title_notice, request.resultCode);
                    }

                }
            }
        });
        AppManager.getInstance().getGuardModel().requestSetGuardInfo(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(),
                "enable", !guardInfo.isGuardEnable());
    }

}
