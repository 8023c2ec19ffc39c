/*
 * Lets the user switch each message-notification type on or off for the current watch and save the
 * result. The full item list comes from the skin model, while the adapter shows only the enabled
 * items. Both lists hold the same item objects, so a toggle in a row changes what the save step
 * sends. Item states are filled in from the watch config whenever its config-changed stream fires.
 * loadMsgNotifySetting requests the app_msg_notify key, and the save action pushes every item's
 * state and closes the screen on success.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgNotificationSettingItemInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

public class MsgNotificationSettingActivity extends BaseActivity {

    /**
     * Full list, including items whose isEnable is false; saving iterates this list, not the
     * adapter's filtered copy.
     */
    private List<MsgNotificationSettingItemInfo> items;

    private MsgNotifySettingAdapter adapter;

    /**
     * Shared by the load and save requests; it is passed to each showLoading call and replaced by
     * the dialog that call returns.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification_setting);

        // 获取列表数据
        items = AppManager.getInstance()
                .getWatchSkinModel()
                .getMsgNotificationSetting(this)
                .getList();

        // 初始化界面
        initViews();

        // 添加手表设置属性的监听
        Subscription updateSubs = AppManager.getInstance()
                .getWatchConfigModel()
                .getConfigChanged()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer updateConfig) {
                        applyMsgNotifyStates();
                    }
                });
        SubscriptionManager.register(toString(), updateSubs);

        // 获取信息
        loadMsgNotifySetting();
    }

    /**
     * Sets the title, shows the save action and wires the list.
     */
    private void initViews() {
        setTitleRes(R.string.activity_msg_notification_setting_title);

        // 保存按钮
        TextView actionView = findViewById(R.id.activity_action_view);
        actionView.setText(R.string.activity_action_save);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMsgNotifySetting();
            }
        });

        // recyclerView
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
        // The adapter field is assigned here, before the config subscription exists, so
        // applyMsgNotifyStates always finds it set.
        recyclerView.setAdapter(adapter = new MsgNotifySettingAdapter());
    }

    /**
     * Copies each item's state from the config's notify map by the item's key; keys absent from
     * the map keep the state the item already had. For example, a map of {short_message=0} turns
     * only short_message off. The adapter then rebuilds its filtered list and redraws.
     */
    private void applyMsgNotifyStates() {
        WatchConfigInfo info = AppManager.getInstance()
                .getWatchConfigModel()
                .getWatchConfig();
        // If the list, the config or its map is missing, nothing changes and the adapter keeps
        // what it showed before.
        if (items != null && info != null && info.getMsgNotifyMap() != null) {
            Map<String, Integer> states = info.getMsgNotifyMap();
            for (MsgNotificationSettingItemInfo item : items) {
                if (states.containsKey(item.getMsgNotifyKey())) {
                    item.setState(states.get(item.getMsgNotifyKey()));
                }
            }
            adapter.setItems(items);
        }
    }

    private void loadMsgNotifySetting() {
        // The single step runs on each state change of the request. While the request is Getting
        // it shows the loading dialog; once done it hides the dialog and reports any result code
        // other than 10000 as a load failure.
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgNotificationSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(
                                MsgNotificationSettingActivity.this,
                                R.string.msg_notify_settings_load_failed,
                                request.resultCode);
                    }
                }
            }
        });
        // Only the app_msg_notify config key is requested.
        List<String> keys = new ArrayList<>();
        keys.add("app_msg_notify");
        AppManager.getInstance()
                .getWatchConfigModel()
                .fetchConfig(request, keys);

    }

    /**
     * Sends the state of every item in the full list, enabled or not, for the current watch. The
     * screen closes only when the request ends with result code 10000; any other code keeps the
     * screen open with an error dialog, so the user's toggles remain.
     */
    private void saveMsgNotifySetting() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgNotificationSettingActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(
                                MsgNotificationSettingActivity.this,
                                R.string.activity_msg_notification_setting_save_error,
                                request.resultCode);
                    }
                }
            }
        });
        // 设置设置信息
        String watchId = AppManager.getInstance()
                .getWatchManagerModel()
                .getCurrentWatchId();
        // Builds a key-to-state object; for example, emergency_call on and low_power off gives
        // {"emergency_call":1,"low_power":0}. If two items share a key, the later item's state
        // overwrites the earlier one.
        JSONObject keyValues = new JSONObject();
        for (MsgNotificationSettingItemInfo item : items) {
            keyValues.put(item.getMsgNotifyKey(), item.getState());
        }
        AppManager.getInstance()
                .getWatchConfigModel()
                .setAppMsgNotify(request, watchId, keyValues);
    }

    /**
     * Maps a notify key to its display string; an unknown key yields an empty string, so the row
     * still appears but without a title.
     */
    private String getMsgNotifyTitle(String key) {
        switch (key) {
            case "emergency_call":
                return getString(R.string.settingActivity_messageNotification_item_emergencyCall);
            case "short_message":
                return getString(R.string.settingActivity_messageNotification_item_shortMessage);
            case "strange_call":
                return getString(R.string.settingActivity_messageNotification_item_strangeCall);
            case "call_records":
                return getString(R.string.settingActivity_messageNotification_item_callRecord);
            case "fence_notify":
                return getString(R.string.settingActivity_messageNotification_item_fenceNotify);
            case "guard_notify":
                return getString(R.string.settingActivity_messageNotification_item_guardNotify);
            case "switch_change":
                return getString(R.string.settingActivity_messageNotification_item_buttonState);
            case "low_power":
                return getString(R.string.settingActivity_messageNotification_item_powerState);
            case "firmware_upgrade":
                return getString(R.string.settingActivity_messageNotification_item_firmwareUpdate);
            case "power_off":
                return getString(R.string.settingActivity_messageNotification_item_shutdown);
            case "watch_takeoff":
                return getString(R.string.settingActivity_messageNotification_item_tearDown);
            case "simcard_change":
                return getString(R.string.settingActivity_messageNotification_item_iccidChange);
            case "low_power_off":
                return getString(R.string.settingActivity_messageNotification_item_lowPowerShutdown);
            case "simcard_out":
                return getString(R.string.settingActivity_messageNotification_item_iccidUpdate);
            case "growth_plan":
                return getString(R.string.settingActivity_messageNotification_item_growthPlan);
            default:
                return "";
        }
    }

    /**
     * Non-static so that row binding can call the activity's getMsgNotifyTitle.
     */
    private class MsgNotifySettingAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty, holds only enabled items, and shadows the activity's items field.
         */
        private List<MsgNotificationSettingItemInfo> items = new ArrayList<>();

        /**
         * Rebuilds the list from scratch, keeping only items whose isEnable is true, then redraws
         * all rows. The same item references are stored, so toggles made in rows are seen by the
         * activity's save step.
         */
        public void setItems(List<MsgNotificationSettingItemInfo> list) {
            items.clear();
            for (MsgNotificationSettingItemInfo item :
                    list) {
                if (item.isEnable()) {
                    items.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemView(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItemView((ItemViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public ItemViewHolder createItemView(ViewGroup viewGroup, int i) {
            return new ItemViewHolder(LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.layout_msg_notification_item, viewGroup, false));
        }

        public void bindItemView(final ItemViewHolder holder, int i) {
            final MsgNotificationSettingItemInfo item = items.get(i);
            holder.titleView.setText(getMsgNotifyTitle(item.getMsgNotifyKey()));
            // Only state 1 counts as on; any other value is shown as off.
            if (item.getState() == 1) {
                holder.stateView.setSelected(true);
            } else {
                holder.stateView.setSelected(false);
            }
            // The click handler flips the item's state directly: 1 becomes 0, and anything else
            // becomes 1 (e.g. 2 becomes 1). A new listener is set on each bind, so a recycled
            // holder always toggles the item it currently shows.
            holder.stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 切换状态
                    if (item.getState() == 1) {
                        holder.stateView.setSelected(false);
                        item.setState(0);
                    } else {
                        holder.stateView.setSelected(true);
                        item.setState(1);
                    }
                }
            });
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public ImageView stateView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_item_text);
                stateView = itemView.findViewById(R.id.name_view);
                // The layout's name_view serves as the on/off switch and is made visible here for
                // every row.
                stateView.setVisibility(View.VISIBLE);
            }
        }
    }
}
