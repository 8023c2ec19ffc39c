/*
 * Shows the watch's function menu as a list where optional entries can be switched on or off, and
 * saves each change to the watch config. onCreate subscribes to config-change events so that every
 * emitted change re-runs refreshViews, starts a fetch of the menu key, and then draws whatever is
 * already stored. refreshViews takes the menu list from the skin model and copies each
 * non-required entry's enable flag from the stored config entry with the same key. MenuAdapter
 * binds that shared menuItems list, and a toggle changes an item in place before saveMenuConfig
 * sends the whole list.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchMenuFunctionItemInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchMenuSetActivity extends BaseActivity {
    /**
     * Replaced on every refreshViews, read by the adapter on each bind and sent as-is by
     * saveMenuConfig. It is null until the first refresh, or whenever the skin model returns null,
     * and getItemCount treats null as an empty list.
     */
    private List<WatchMenuFunctionItemInfo> menuItems;
    private MenuAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_set_menu);
        initViews();
        // Every config change redraws the list, so an update from any request, including the fetch
        // and save started here, reaches the screen through this subscription.
        Subscription statusChangedSubscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {
                        refreshViews();
                    }
                });
        // Registered under this.toString() so that onDestroy can remove it with the same key; the
        // two keys must stay equal or the subscription outlives the screen.
        SubscriptionManager.addSubscription(this.toString(), statusChangedSubscription);

        // Starts a load of only the "menu_config" key. The refreshViews call below first draws
        // whatever config the model already holds.
        loadMenuConfig();

        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every subscription added under this activity's key, which ends the refreshViews
        // callbacks.
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews() {
        setTitleRes(R.string.function_menu_manage);

        RecyclerView recyclerView = this.findViewById(R.id.rv_menu);
        // The list only changes content, not the RecyclerView's own size, so RecyclerView can skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void refreshViews() {
        // The merge is a nested scan: for each skin item, every stored entry with an equal key
        // overwrites its enable flag, so with duplicate keys the last match wins. Required items
        // (getRequired() == 1) keep the skin value. Example: skin item "a" has enable 1 and the
        // stored list has "a" with enable 0, so "a" is shown off; had "a" been required it would
        // stay 1. If the skin list, the config or its menu list is null, the skin values are shown
        // unmerged.
        menuItems = AppManager.getInstance().getWatchSkinModel().getMenuFunctionInfo(this).getList();
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (menuItems != null && info != null && info.getWatchMenuInfoList() != null) {
            for (WatchMenuFunctionItemInfo it: menuItems) {
                for (WatchMenuFunctionItemInfo watchMenuFunctionItemInfo: info.getWatchMenuInfoList()) {
                    if (watchMenuFunctionItemInfo.getKey().equals(it.getKey())) {
                        if (it.getRequired() != 1) {
                            it.setEnable(watchMenuFunctionItemInfo.getEnable());
                        }
                    }
                }
            }
        }
        // Runs even when the merge was skipped, so the adapter always picks up the newly fetched
        // menuItems list.
        adapter.notifyDataSetChanged();
    }

    private void loadMenuConfig() {
        TokenRequest tokenRequest = new TokenRequest();
        // The step runs as the request changes state: while Getting it shows the loading dialog,
        // and once done it dismisses it and, for any result code other than 10000, shows an error
        // dialog with that code. On success the step does not redraw; the list updates only when
        // the config-change subscription fires.
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored back so the same field is dismissed later; the
                    // load and the save both share this one field.
                    loadingDialog = LoadingDialogHelper.showLoading(WatchMenuSetActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (tokenRequest.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(WatchMenuSetActivity.this, R.string.watch_status_config_load_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        List<String> requestConfigKeys = new ArrayList<>();
        // Only the menu key is requested, so other config values are not refetched by this screen.
        requestConfigKeys.add("menu_config");
        AppManager.getInstance().getWatchConfigModel().fetchConfig(tokenRequest, requestConfigKeys);
    }

    private void saveMenuConfig() {
        // Sends the full menuItems list, including the value a toggle has just changed, for the
        // current watch.
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchMenuSetActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (tokenRequest.resultCode != 10000) {
                        // Restore the displayed states from the stored config after a failed save
                        refreshViews();
                        ErrorDialogHelper.showErrorCode(WatchMenuSetActivity.this, R.string.watch_status_config_save_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // The watch id is read when the save starts rather than kept from onCreate, so the save
        // goes to whichever watch is current at that moment.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().setMenuConfig(tokenRequest, watchId, menuItems);
    }

    /**
     * A raw adapter, so onBindViewHolder casts to ItemHolder; the cast holds because
     * createItemHolder is the only place holders are made and it ignores the view type.
     */
    private class MenuAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int itemType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_configure_menu, parent, false));
        }

        /**
         * Type 0 rows are switch rows and every other type is an arrow row; each branch sets the
         * visibility of the views it uses, since a recycled holder may carry another row's state.
         */
        public void bindItem(ItemHolder itemHolder, int position) {
            final WatchMenuFunctionItemInfo item = menuItems.get(position);

            itemHolder.titleView.setText(item.getName());

            // Cleared on every bind because only the assistant rows set a new row listener;
            // without this a recycled holder would keep a previous row's action.
            itemHolder.itemLayout.setOnClickListener(null);
            if (item.getType() == 0) {
                // A required switch row cannot be turned off, so the toggle is hidden and a fixed
                // status text stands in for it.
                if (item.getRequired() == 1) {
                    itemHolder.toggleIcon.setVisibility(View.GONE);
                    itemHolder.arrowIcon.setVisibility(View.GONE);

                    itemHolder.statusView.setVisibility(View.VISIBLE);
                    itemHolder.statusView.setText(R.string.watch_status_none);

                    itemHolder.subtitleView.setText(getString(R.string.function_menu_watch_not_to_show, item.getName()));

                } else {
                    itemHolder.toggleIcon.setVisibility(View.VISIBLE);
                    itemHolder.arrowIcon.setVisibility(View.GONE);
                    itemHolder.statusView.setVisibility(View.GONE);

                    itemHolder.subtitleView.setText(getString(R.string.function_menu_watch_show, item.getName()));
                    if (item.getEnable()==1) {
                        itemHolder.toggleIcon.setSelected(true);
                    } else {
                        itemHolder.toggleIcon.setSelected(false);
                    }
                    // The item is changed before the save so that saveMenuConfig sends the new
                    // value. If the save fails, its callback re-merges from the stored config.
                    itemHolder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener reads the captured item at click time, so it flips the
                            // current value even if a refresh changed it after binding.
                            if (item.getEnable()==1){
                                itemHolder.toggleIcon.setSelected(false);
                                item.setEnable(0);
                            }else {
                                itemHolder.toggleIcon.setSelected(true);
                                item.setEnable(1);
                            }
                            saveMenuConfig();
                        }
                    });
                }
            } else {
                itemHolder.toggleIcon.setVisibility(View.GONE);
                itemHolder.arrowIcon.setVisibility(View.VISIBLE);
                // Cleared first so that arrow rows whose key matches no case below end with an
                // empty subtitle.
                itemHolder.subtitleView.setText("");

                if (item.getRequired() == 1) {
                    itemHolder.statusView.setVisibility(View.GONE);
                    String key = item.getKey();
                    // Only the assistant key gets a subtitle and a row action; any other arrow row
                    // has no click handler, since it was cleared above.
                    switch (key) {
                        case "app_predefined_assistant":
                            itemHolder.subtitleView.setText(getString(R.string.function_menu_assistant_not_to_show,item.getName()));
                            itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(WatchMenuSetActivity.this, AlphaEggAssistantSetActivity.class);
                                    WatchMenuSetActivity.this.startActivity(intent);
                                }
                            });
                            break;
                    }
                } else {
                    itemHolder.statusView.setVisibility(View.VISIBLE);
                    // Arrow rows only display their open or close state here; changing it happens
                    // on the screen they open.
                    if (item.getEnable() == 1) {
                        itemHolder.statusView.setText(R.string.open);
                    } else {
                        itemHolder.statusView.setText(R.string.close);
                    }

                    String key = item.getKey();
                    switch (key) {
                        case "app_predefined_assistant":
                            itemHolder.subtitleView.setText(getString(R.string.function_menu_assistant_show,item.getName()));
                            itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(WatchMenuSetActivity.this, AlphaEggAssistantSetActivity.class);
                                    WatchMenuSetActivity.this.startActivity(intent);
                                }
                            });
                            break;
                    }
                }
            }
            // Only the first row gets a top margin of the dp_10 dimension; the else branch resets
            // it to zero because a recycled view may still carry that margin.
            if (position == 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();
                params.setMargins(0, itemHolder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_10), 0, 0);
                itemHolder.itemView.setLayoutParams(params);
            } else {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                itemHolder.itemView.setLayoutParams(params);
            }
        }

        @Override
        public int getItemCount() {
            return menuItems == null ? 0 : menuItems.size();
        }

        /**
         * Finds each child view once when a row is inflated, so bindItem can reuse the references
         * on every bind.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView statusView;
            TextView subtitleView;
            ImageView toggleIcon;
            ImageView arrowIcon;
            LinearLayout itemLayout;

            public ItemHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_title);
                statusView = itemView.findViewById(R.id.tv_status);
                subtitleView = itemView.findViewById(R.id.tv_subtitle);
                toggleIcon = itemView.findViewById(R.id.iv_toggle);
                arrowIcon = itemView.findViewById(R.id.iv_arrow);
                itemLayout = itemView.findViewById(R.id.ll_item);
            }
        }
    }
}
