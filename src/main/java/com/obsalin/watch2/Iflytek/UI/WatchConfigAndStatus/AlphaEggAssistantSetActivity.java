/*
 * Shows and edits the watch's predefined-assistant settings: a master on/off switch and a list of
 * per-feature checkboxes. refreshViews builds the screen from the skin model's menu items,
 * overlays enable flags from the watch config, and builds one StatusItem per feature that the
 * assistant item's data marks as shown. The switch writes the whole menu list back through
 * saveMenuConfig, and each checkbox writes the assistant config object back through
 * saveAlphaEggAssistant. onCreate subscribes to the config model's change event so every config
 * change re-runs refreshViews, and onDestroy removes that subscription under the same toString()
 * key.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.WatchMenuFunctionItemInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class AlphaEggAssistantSetActivity extends BaseActivity{
    private LoadingDialog loadingDialog;

    private LinearLayout assistantContainer;
    private ImageView enableSwitch;
    private TextView tipText;
    private RecyclerView itemList;
    private AssistantAdapter adapter;

    /**
     * Menu list from the skin model, with enable flags merged in by refreshViews; saveMenuConfig
     * sends this whole list, not just the assistant entry.
     */
    private List<WatchMenuFunctionItemInfo> menuItems;
    /**
     * Element of menuItems whose key is "app_predefined_assistant", so changing its enable flag
     * also changes what saveMenuConfig sends; null until refreshViews finds that key.
     */
    private WatchMenuFunctionItemInfo assistantMenuItem;
    /**
     * Rows backing the adapter; rebuilt by refreshViews and read by saveAlphaEggAssistant to write
     * every shown limit back into the config object.
     */
    private List<StatusItem> limitItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alpha_egg_assistant_set);
        setTitleRes(R.string.local_app_info_predefined_assistant);

        assistantContainer = findViewById(R.id.group_settings_list);

        enableSwitch = findViewById(R.id.iv_set_switch);
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is only clickable while assistantContainer is visible, and
                // refreshViews hides it whenever assistantMenuItem is null. Any value other than 1
                // is treated as off and becomes 1.
                if(assistantMenuItem.getEnable() == 1){
                    enableSwitch.setSelected(false);
                    assistantMenuItem.setEnable(0);
                }
                else{
                    enableSwitch.setSelected(true);
                    assistantMenuItem.setEnable(1);
                }
                // The switch is updated before the request so the UI changes at once; if the save
                // reports a non-10000 code, saveMenuConfig redraws from the models.
                saveMenuConfig();
            }
        });

        tipText = findViewById(R.id.tv_play_tips2);

        itemList = findViewById(R.id.rv_timer_list);
        // LinearLayoutManager vertical and non-reversed gives one row per StatusItem, top to
        // bottom.
        itemList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        itemList.addItemDecoration(new DividerItemDecoration(this, 1, false));
        adapter = new AssistantAdapter();
        itemList.setAdapter(adapter);

        // Register Event
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChanged().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
            }
        });
        // Keyed by this activity's toString() so onDestroy can remove exactly this subscription
        // and stop refreshViews running after the views are gone.
        SubscriptionManager.add(this.toString(), subscription);
        // Starts an asynchronous fetch of the "alpha_egg_assistant" field; refreshViews below
        // draws from whatever the models already hold.
        loadAlphaEggAssistant();
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.remove(this.toString());
    }

    private void refreshViews() {
        //Refresh status items
        menuItems = AppManager.getInstance().getWatchSkinModel().getMenuFunctionInfo(this).getList();
        WatchConfigInfo configInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        // With no menu list or no config, nothing is merged and assistantMenuItem keeps whatever
        // value it already had.
        if(menuItems != null && configInfo != null) {
            if(configInfo.getWatchMenuInfoList() != null) {
                for (WatchMenuFunctionItemInfo skinItemInfo : menuItems) {
                    for (WatchMenuFunctionItemInfo configItemInfo : configInfo.getWatchMenuInfoList()) {
                        // Copies the config's enable flag onto the skin item with the same key,
                        // unless the skin item has required == 1. Example: skin item required 0
                        // and config enable 0 gives skin enable 0; a required item keeps its skin
                        // value.
                        if (configItemInfo.getKey().equals(skinItemInfo.getKey()) && skinItemInfo.getRequired() != 1) {
                            skinItemInfo.setEnable(configItemInfo.getEnable());
                        }
                    }

                    if (skinItemInfo.getKey().equals("app_predefined_assistant")) {
                        assistantMenuItem = skinItemInfo;
                    }
                }
            }
        }

        // No assistant entry means nothing on this screen applies, so all three areas are hidden.
        if (assistantMenuItem == null) {
            assistantContainer.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
            itemList.setVisibility(View.GONE);
            return;
        }

        // A required entry cannot be switched off, so the switch row and its tip are hidden. The
        // list below still shows because the next condition needs required == 0.
        if (assistantMenuItem.getRequired() == 1) {
            assistantContainer.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
        } else {
            assistantContainer.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            enableSwitch.setSelected(assistantMenuItem.getEnable() == 1);
        }

        // The feature list is hidden only when the entry is optional and switched off. For
        // example, required 0 with enable 1 shows everything, and required 1 with enable 0 still
        // shows the list.
        if (assistantMenuItem.getRequired() == 0 && assistantMenuItem.getEnable() == 0) {
            itemList.setVisibility(View.GONE);
        } else {
            itemList.setVisibility(View.VISIBLE);

            // Built fresh each time; if the item data, the config or its assistant object is
            // missing, the list stays empty and the adapter shows zero rows.
            limitItems = new ArrayList<>();
            // The assistant item's data holds the is_show_* flags that choose which features get a
            // row.
            JSONObject assistantObject = (JSONObject) assistantMenuItem.getData();
            if (assistantObject != null && configInfo != null && configInfo.getAlphaEggAssistant() != null) {
                JSONObject configObject = configInfo.getAlphaEggAssistant();
                // fastjson's getIntValue returns 0 for a missing key, so an absent is_show_* flag
                // hides that row and an absent *_limit value gives type 0.
                if (assistantObject.getIntValue("is_show_arithmetic") == 1) {
                    StatusItem item = new StatusItem();
                    item.setName("arithmetic_limit");
                    item.setValue(getString(R.string.local_app_info_predefined_arithmetic));
                    item.setHint(getString(R.string.local_app_info_predefined_arithmetic_intro));
                    // The row name is the config key the value is read from, and
                    // saveAlphaEggAssistant writes it back under that same key.
                    item.setType(configObject.getIntValue("arithmetic_limit"));
                    limitItems.add(item);
                }
                if (assistantObject.getIntValue("is_show_unit_conversion") == 1) {
                    StatusItem item = new StatusItem();
                    item.setName("unit_conversion_limit");
                    item.setValue(getString(R.string.local_app_info_predefined_unit_conversion));
                    item.setHint(getString(R.string.local_app_info_predefined_unit_conversion_intro));
                    item.setType(configObject.getIntValue("unit_conversion_limit"));
                    limitItems.add(item);
                }
                if (assistantObject.getIntValue("is_show_math_formula") == 1) {
                    StatusItem item = new StatusItem();
                    item.setName("math_formula_limit");
                    item.setValue(getString(R.string.local_app_info_predefined_math_formula));
                    item.setHint(getString(R.string.local_app_info_predefined_math_formula_intro));
                    item.setType(configObject.getIntValue("math_formula_limit"));
                    limitItems.add(item);
                }
                if (assistantObject.getIntValue("is_show_make_sentences") == 1) {
                    StatusItem item = new StatusItem();
                    item.setName("make_sentences_limit");
                    item.setValue(getString(R.string.local_app_info_predefined_sentence_making));
                    item.setHint(getString(R.string.local_app_info_predefined_sentence_making_intro));
                    item.setType(configObject.getIntValue("make_sentences_limit"));
                    limitItems.add(item);
                }
                if (assistantObject.getIntValue("is_show_synonym_antonym") == 1) {
                    StatusItem item = new StatusItem();
                    item.setName("synonym_antonym_limit");
                    item.setValue(getString(R.string.local_app_info_predefined_words_compare));
                    item.setHint(getString(R.string.local_app_info_predefined_words_compare_intro));
                    item.setType(configObject.getIntValue("synonym_antonym_limit"));
                    limitItems.add(item);
                }
            }

            // Called after the list is rebuilt so the RecyclerView rebinds against the new
            // limitItems.
            adapter.notifyDataSetChanged();

        }

    }
    /**
     * The step callback only manages the loading dialog and the error dialog; it does not read the
     * fetched data itself.
     */
    private void loadAlphaEggAssistant() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step runs as the request changes state: it shows the shared loadingDialog
                // while Getting and dismisses it once done. Passing the field back into
                // showLoading lets requests reuse one dialog.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AlphaEggAssistantSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // Any result code other than 10000 shows the query-failed dialog with that
                    // code.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(AlphaEggAssistantSetActivity.this, R.string.local_app_info_query_failed, request.resultCode);
                    }
                }
            }
        });

        List<String> fields = new ArrayList<>();
        fields.add("alpha_egg_assistant");
        AppManager.getInstance().getWatchConfigModel().fetchConfig(request, fields);
    }

    private void saveMenuConfig() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AlphaEggAssistantSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // On a result code other than 10000, refreshViews redraws the switch from the
                    // models, replacing the optimistic state set in the click handler.
                    if (request.resultCode != 10000) {
                        refreshViews();
                        ErrorDialogHelper.showErrorCode(AlphaEggAssistantSetActivity.this, R.string.local_app_info_change_phone_no_failed, request.resultCode);
                    }
                }
            }
        });
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Sends the full menuItems list for the current watch; the assistant entry's new enable
        // flag travels inside it.
        AppManager.getInstance().getWatchConfigModel().setMenuConfig(request, watchId, menuItems);
    }

    private void saveAlphaEggAssistant() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AlphaEggAssistantSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode != 10000) {
                        refreshViews();
                        ErrorDialogHelper.showErrorCode(AlphaEggAssistantSetActivity.this, R.string.local_app_info_change_phone_no_failed, request.resultCode);
                    }
                }
            }
        });
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Uses the config model's assistant object as the base, so keys this screen does not show
        // are sent back unchanged.
        JSONObject configObject = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getAlphaEggAssistant();
        // Every shown row is written, not just the one clicked. Example: clicking the arithmetic
        // row from 1 to 0 puts arithmetic_limit = 0, and any other shown rows are written with
        // their current types.
        for (StatusItem limitItem : limitItems) {
            configObject.put(limitItem.getName(), limitItem.getType());
        }
        AppManager.getInstance().getWatchConfigModel().setAlphaEggAssistant(request, watchId, configObject);
    }

    private class AssistantAdapter extends RecyclerView.Adapter<AssistantAdapter.ItemViewHolder> {
        @Override
        public AssistantAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AssistantAdapter.ItemViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @Override
        public int getItemCount() {
            // limitItems is null until refreshViews reaches the list branch, so the adapter
            // reports zero rows until then.
            return (limitItems == null) ? 0 : limitItems.size();
        }

        public AssistantAdapter.ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            return new AssistantAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_watch_config_status_set, parent, false));
        }

        /**
         * Both the text and the click listener are set on each bind because holders are recycled
         * between positions; the listener captures this position's StatusItem.
         */
        public void bindItemView(final AssistantAdapter.ItemViewHolder holder, int position) {
            final StatusItem item = limitItems.get(position);
            holder.descView.setText(item.getValue());
            holder.titleView.setText(item.getHint());
            // The checkbox is selected when type is 0. So type 1 shows unchecked, and any other
            // value also shows unchecked.
            holder.checkIcon.setSelected(item.getType() == 0);
            holder.checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles type 1 to 0 (checked); any other value becomes 1 (unchecked). The
                    // icon is updated before the save so it changes at once.
                    if(item.getType() == 1){
                        holder.checkIcon.setSelected(true);
                        item.setType(0);
                    }
                    else{
                        holder.checkIcon.setSelected(false);
                        item.setType(1);
                    }
                    // Saves all rows at once; a result code other than 10000 triggers
                    // refreshViews, which rebuilds the rows from the config model.
                    saveAlphaEggAssistant();
                }
            });
        }

        /**
         * Looks up the three row views once per inflated row, so binding only sets text, selection
         * and the listener.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView descView;
            ImageView checkIcon;
            TextView titleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                descView = itemView.findViewById(R.id.tv_timer_desc);
                titleView = itemView.findViewById(R.id.tv_timer_title);
                checkIcon = itemView.findViewById(R.id.cb_starred);
            }
        }
    }
}
