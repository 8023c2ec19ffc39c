/*
 * Lists the watch's quick on/off switches, plus one row that opens the data-limit screen, and
 * sends a flipped value to the watch config when a switch is tapped. Ten row objects are built
 * once in initItems, and refreshViews refills the shared items list from the stored config, adding
 * some rows only when the skin model reports them as supported. Config changes, current-watch
 * changes and product-config changes all call refreshViews, and onCreate draws once before
 * fetching all config. A tap goes through toggleItem to applySwitch, which requests the opposite
 * of the row's stored state; the row itself changes only when a later config change redraws it.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchQuickSwitchActivity extends BaseActivity {

    /**
     * Stays null when the layout has no recycler view with the expected id.
     */
    private QuickSwitchAdapter adapter;
    /**
     * Each row is kept in its own field so that refreshViews can update its checked state and add
     * it back to items.
     */
    private QuickSwitchItem volteItem;
    private QuickSwitchItem strangeCallItem;
    private QuickSwitchItem noDisturbItem;
    private QuickSwitchItem reservePowerItem;
    private QuickSwitchItem powerSaveItem;
    private QuickSwitchItem accurateWalkItem;
    private QuickSwitchItem callPositionItem;
    private QuickSwitchItem autoAnswerItem;
    private QuickSwitchItem disallowShutdownItem;
    private QuickSwitchItem dataLimitItem;
    /**
     * Shared with the adapter and refilled in place by refreshViews.
     */
    private List<QuickSwitchItem> items = new ArrayList<>();

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quick_switch_activity);
        setTitleRes(R.string.title_quick_switch_page);
        initItems();

        RecyclerView quickSwitchRecyclerView = findViewById(R.id.recyclerview_id);
        if (quickSwitchRecyclerView != null) {
            quickSwitchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new QuickSwitchAdapter(items, this);
            quickSwitchRecyclerView.setAdapter(adapter);
        }

        // Any config change, including one caused by the fetch or a switch request started here,
        // redraws the rows from the stored config.
        Subscription statusChangedSubscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });

        SubscriptionManager.addSubscription(this.toString(), statusChangedSubscription);

        // Switching to another watch redraws so the rows show that watch's stored config.
        Subscription bindedWatchChangedSubscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });

        SubscriptionManager.addSubscription(this.toString(), bindedWatchChangedSubscription);

        // Which rows are listed depends on the skin model's checks, so a product-config change
        // rebuilds the list.
        Subscription skinChangedSubscription = AppManager.getInstance().getWatchSkinModel().getProductConfigSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });

        SubscriptionManager.addSubscription(this.toString(), skinChangedSubscription);

        // Drawing before the fetch shows the already stored config at once; the fetched values
        // arrive through the config-change subscription.
        refreshViews();

        loadAllConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    /**
     * Creates every row once, and refreshViews later decides which ones are listed. The number
     * passed to toggleItem must match the row's setMode value, because it is sent as the switch
     * mode.
     */
    private void initItems() {
        // This row and the data-limit row are the only ones built without a summary text.
        strangeCallItem = new QuickSwitchItem();
        strangeCallItem.setTitleResId(R.string.stranger_call);
        strangeCallItem.setMode(0);
        strangeCallItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler does not flip the row itself. The new state shows when a config
                // change triggers refreshViews.
                toggleItem(0, strangeCallItem.getCheckedState());
            }
        });

        noDisturbItem = new QuickSwitchItem();
        noDisturbItem.setTitleResId(R.string.no_disturb_title);
        noDisturbItem.setMode(1);
        noDisturbItem.setSummaryResId(R.string.no_disturb_summary);
        noDisturbItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(1, noDisturbItem.getCheckedState());
            }
        });

        reservePowerItem = new QuickSwitchItem();
        reservePowerItem.setTitleResId(R.string.reserve_power_title);
        reservePowerItem.setMode(2);
        reservePowerItem.setSummaryResId(R.string.reserve_power_summary);
        reservePowerItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(2, reservePowerItem.getCheckedState());
            }
        });

        powerSaveItem = new QuickSwitchItem();
        powerSaveItem.setTitleResId(R.string.watch_config_power_save);
        // Each listener passes its own row's current checked state, so the request is built from
        // the state last drawn by refreshViews.
        powerSaveItem.setMode(6);
        powerSaveItem.setSummaryResId(R.string.power_save_summary);
        powerSaveItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(6, powerSaveItem.getCheckedState());
            }
        });

        callPositionItem = new QuickSwitchItem();
        callPositionItem.setTitleResId(R.string.call_position);
        callPositionItem.setMode(3);
        callPositionItem.setSummaryResId(R.string.call_position_summary);
        callPositionItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(3, callPositionItem.getCheckedState());
            }
        });

        autoAnswerItem = new QuickSwitchItem();
        autoAnswerItem.setTitleResId(R.string.auto_answer);
        autoAnswerItem.setMode(5);
        autoAnswerItem.setSummaryResId(R.string.auto_answer_summary);
        autoAnswerItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(5, autoAnswerItem.getCheckedState());
            }
        });

        disallowShutdownItem = new QuickSwitchItem();
        disallowShutdownItem.setTitleResId(R.string.disallow_shutdown);
        disallowShutdownItem.setMode(4);
        disallowShutdownItem.setSummaryResId(R.string.disallow_shutdown_summary);
        disallowShutdownItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(4, disallowShutdownItem.getCheckedState());
            }
        });

        accurateWalkItem = new QuickSwitchItem();
        accurateWalkItem.setTitleResId(R.string.accurate_walk_count_title);
        accurateWalkItem.setMode(8);
        accurateWalkItem.setSummaryResId(R.string.accurate_walk_count_summary);
        accurateWalkItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(8, accurateWalkItem.getCheckedState());
            }
        });

        volteItem = new QuickSwitchItem();
        volteItem.setTitleResId(R.string.enable_volte_title);
        volteItem.setMode(9);
        volteItem.setSummaryResId(R.string.enable_volte_summary);
        volteItem.setToggleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(9, volteItem.getCheckedState());
            }
        });

        dataLimitItem = new QuickSwitchItem();
        dataLimitItem.setTitleResId(R.string.data_limit_title);
        dataLimitItem.setMode(10);
        // This row uses a click listener instead of a toggle listener, so tapping it opens
        // DataLimitActivity rather than sending a switch request.
        dataLimitItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, DataLimitActivity.class);
                WatchQuickSwitchActivity.this.startActivity(intent);

            }
        });
    }

    private void refreshViews() {
        // The list is emptied and refilled in add order, which is the on-screen order. With config
        // present, the stranger-call, call-position and disallow-shutdown rows are always listed;
        // the others depend on the skin model. If the config is null the list stays empty and the
        // adapter is not notified.
        items.clear();
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (info != null) {
            strangeCallItem.setCheckedState(info.getStrangeCall());
            items.add(strangeCallItem);
            if (AppManager.getInstance().getWatchSkinModel().isShowNoDisturb(this)) {
                noDisturbItem.setCheckedState(info.getNoDisturb());
                items.add(noDisturbItem);
            }
            if (AppManager.getInstance().getWatchSkinModel().isShowReservePower(this)) {
                reservePowerItem.setCheckedState(info.getReservePower());
                items.add(reservePowerItem);
            }
            if (AppManager.getInstance().getWatchSkinModel().isShowPowerSaver(this)) {
                powerSaveItem.setCheckedState(info.getPowerSaveMode());
                items.add(powerSaveItem);
            }

            callPositionItem.setCheckedState(info.getCallPosition());
            items.add(callPositionItem);

            if (AppManager.getInstance().getWatchSkinModel().isShowAutoAnswer(this)) {
                autoAnswerItem.setCheckedState(info.getAutoAnswer());
                items.add(autoAnswerItem);
            }

            disallowShutdownItem.setCheckedState(info.getDisAllowShutdown());
            items.add(disallowShutdownItem);

            if (AppManager.getInstance().getWatchSkinModel().isShowExactStep(this)) {
                accurateWalkItem.setCheckedState(info.getAccurateWalkNumMode());
                items.add(accurateWalkItem);
            }
            if (AppManager.getInstance().getWatchSkinModel().isShowVolte(this)) {
                volteItem.setCheckedState(info.getVoLTEMode());
                items.add(volteItem);
            }
            if (AppManager.getInstance().getWatchSkinModel().isShowDataLimit(this)) {
                dataLimitItem.setCheckedState(info.getDataLimitMode());
                items.add(dataLimitItem);
            }

            // Passes the same list object the adapter was constructed with, then notifies so the
            // rows rebind.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadAllConfig() {
        // With no current watch id, nothing is fetched and no loading dialog appears.
        if (TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) return;

        TokenRequest tokenRequest = new TokenRequest();
        // Shows the loading dialog while the request is Getting and dismisses it when done; any
        // result code other than 10000 shows a load-failed error with that code.
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchQuickSwitchActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (tokenRequest.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchQuickSwitchActivity.this, R.string.watch_status_config_load_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // Fetches every config value at once, unlike the single-key fetches of the other config
        // screens.
        AppManager.getInstance().getWatchConfigModel().fetchAllConfig(tokenRequest);
    }

    /**
     * Plain toggles send no next status, so null is passed on.
     */
    private void toggleItem(int mode, int currentValue) {
        applySwitch(mode, currentValue, null);
    }

    /**
     * currentValue 0 requests 1, and any other value requests 0; for example a stored 1 or 2 both
     * send 0.
     */
    private void applySwitch(int mode, int currentValue, final String nextStatus) {
        // Request the opposite of the current switch state
        int value = 0;
        if (currentValue == 0) {
            value = 1;
        } else {
            value = 0;
        }

        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchQuickSwitchActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On failure only the error is shown; no row needs restoring because none was
                    // flipped locally.
                    if (tokenRequest.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchQuickSwitchActivity.this, R.string.quick_switch_set_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // The value goes with the row's mode number, so the mode passed by each listener must
        // match the setting it stands for.
        AppManager.getInstance().getWatchConfigModel().setSwitchWithData(tokenRequest, value, mode, nextStatus);
    }
}
