/*
 * Lets the user pick one Wi-Fi network for the current watch and sends that choice to the server.
 * There are three places to pick from: the network saved in the watch's guard info, the network
 * the phone is connected to now, and a list built from the phone's last Wi-Fi scan. Each source's
 * click handler shows its own check mark, hides the others, and copies the SSID and MAC into the
 * shared selectedWifi. Clicking a checked source again blanks them instead. The finish action
 * sends selectedWifi with the type string homewifi and, on success, goes back to the screen chosen
 * by the jump type extra.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.WatchManager.WatchInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyWifiSetActivity extends BaseActivity
{
    private TextView savedWifiSsidText;
    private TextView currentWifiSsidText;
    private ImageView savedWifiCheck;
    private ImageView currentWifiCheck;
    private ImageView savedWifiArrow;
    private ImageView currentWifiArrow;
    private RecyclerView wifiListView;
    private WifiListAdapter wifiAdapter;

    /**
     * The one selection shared by the saved row, the current row and every list row. An empty SSID
     * and MAC mean nothing is chosen, and saveGuardWifi sends whatever this holds when finish is
     * tapped.
     */
    private WifiInfo selectedWifi;

    /**
     * Kept as a field so the dialog shown while the request is Getting can be dismissed once the
     * request is done.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read from the INTENT_KEY_JUMP_TYPE extra with a default of 0. A value of 1 returns to
     * WatchInfoActivity after a successful save, and any other value returns to GuardActivity.
     */
    private int jumpType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_guard_family_wifi_set);

        initViews();

        Intent intent = getIntent();

        // Reading this after initViews is harmless, because jumpType is only used once a save
        // completes.
        jumpType = intent.getIntExtra("INTENT_KEY_JUMP_TYPE", 0);
    }

    private void initViews()
    {
        this.setTitleRes(R.string.family_wifi_title);

        TextView textAction = this.findViewById(R.id.text_action);
        textAction.setVisibility(View.VISIBLE);
        textAction.setText(R.string.finish_button_title);
        textAction.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        saveGuardWifi();
                    }
                });

        savedWifiCheck = this.findViewById(R.id.saved_wifi_check);
        currentWifiCheck = this.findViewById(R.id.current_wifi_check);
        savedWifiArrow = this.findViewById(R.id.saved_wifi_arrow);
        currentWifiArrow = this.findViewById(R.id.current_wifi_arrow);
        savedWifiSsidText = this.findViewById(R.id.saved_wifi_ssid_text);
        currentWifiSsidText = this.findViewById(R.id.current_wifi_ssid_text);

        // 尝试获取保存的数据
        GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        WifiInfo savedWifi = null;

        if(guardInfo != null && guardInfo.getWifiInfo() != null)
        {
            // selectedWifi starts as a second WifiInfo built from the saved one, so tapping finish
            // without clicking anything resends the saved network.
            savedWifi = new WifiInfo(guardInfo.getWifiInfo());
            selectedWifi = new WifiInfo(savedWifi);
        }
        else
        {
            // With nothing saved, selectedWifi starts as a fresh WifiInfo and holds no chosen
            // network until a row is clicked.
            selectedWifi = new WifiInfo();
        }

        // 保存的wifi
        TextView savedWifiTitle = this.findViewById(R.id.saved_wifi_title);
        LinearLayout savedWifiLayout = this.findViewById(R.id.saved_wifi_layout);
        // The saved row appears only when a saved network with a non-empty SSID exists. It starts
        // checked because selectedWifi already holds that network.
        if(savedWifi != null && !TextUtils.isEmpty(savedWifi.getSsid()))
        {
            savedWifiTitle.setVisibility(View.VISIBLE);
            savedWifiLayout.setVisibility(View.VISIBLE);
            savedWifiSsidText.setText(savedWifi.getSsid());
            savedWifiCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            savedWifiTitle.setVisibility(View.GONE);
            savedWifiLayout.setVisibility(View.GONE);
        }

        // The listener reads this final copy only through a click on the saved row, and that row
        // is visible only when savedWifi is non-null with an SSID.
        final WifiInfo fSavedWifi = savedWifi;
        savedWifiLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // An invisible check means select this row, which unchecks the current row
                        // and every list row. Otherwise the row is deselected and selectedWifi is
                        // blanked, leaving nothing chosen.
                        if(savedWifiCheck.getVisibility() == View.INVISIBLE)
                        {
                            savedWifiCheck.setVisibility(View.VISIBLE);
                            currentWifiCheck.setVisibility(View.INVISIBLE);

                            wifiAdapter.clearChecked();
                            wifiAdapter.notifyDataSetChanged();

                            selectedWifi.setSsid(fSavedWifi.getSsid());
                            selectedWifi.setMac(fSavedWifi.getMac());
                        }
                        else
                        {
                            savedWifiCheck.setVisibility(View.INVISIBLE);
                            selectedWifi.setSsid("");
                            selectedWifi.setMac("");
                        }
                    }
                });

        // 当前wifi
        TextView currentWifiTitle = this.findViewById(R.id.current_wifi_title);
        LinearLayout currentWifiLayout = this.findViewById(R.id.current_wifi_layout);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final android.net.wifi.WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        // Hides the current-network row when there is no connection info, when the SSID is empty,
        // or when Android returns its placeholder for an SSID it cannot report.
        if(connectionInfo == null || TextUtils.isEmpty(connectionInfo.getSSID()) || connectionInfo.getSSID().equals("<unknown ssid>"))
        {
            currentWifiTitle.setVisibility(View.GONE);
            currentWifiLayout.setVisibility(View.GONE);
        }
        else
        {
            String connectedSsid = connectionInfo.getSSID();
            // Drops the first and last characters, the double quotes Android puts around an SSID
            // it can decode as UTF-8. For example, "Home" in quotes becomes Home.
            connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
            currentWifiTitle.setVisibility(View.VISIBLE);
            currentWifiLayout.setVisibility(View.VISIBLE);
            currentWifiSsidText.setText(connectedSsid);
        }

        currentWifiLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(currentWifiCheck.getVisibility() == View.INVISIBLE)
                        {
                            currentWifiCheck.setVisibility(View.VISIBLE);
                            savedWifiCheck.setVisibility(View.INVISIBLE);

                            wifiAdapter.clearChecked();
                            wifiAdapter.notifyDataSetChanged();

                            // The SSID comes from the displayed text, already unquoted. The MAC is
                            // the access point's BSSID from the connection info captured during
                            // setup.
                            selectedWifi.setSsid(currentWifiSsidText.getText().toString());
                            selectedWifi.setMac(connectionInfo.getBSSID());
                        }
                        else
                        {
                            currentWifiCheck.setVisibility(View.INVISIBLE);
                            selectedWifi.setSsid("");
                            selectedWifi.setMac("");
                        }
                    }
                });

        // wifi列表
        wifiListView = this.findViewById(R.id.wifi_list);
        wifiListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        wifiAdapter = new WifiListAdapter();
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.addItemDecoration(new DividerItemDecoration(this, 1, false));
        wifiListView.setHasFixedSize(true);

        // 填充列表
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if(scanResults != null && scanResults.size() > 0)
        {
            wifiAdapter.setScanResults(scanResults);
            wifiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends selectedWifi for the current watch. The added step branches on the request state each
     * time it runs: it shows the loading dialog while the request is Getting, and once the request
     * is done it dismisses the dialog and then either navigates or shows an error.
     */
    private void saveGuardWifi()
    {
        TokenRequest request = new TokenRequest();
        request.steps.add(
                new RequestStep()
                {
                    @Override
                    public void execute()
                    {
                        if(request.state == OurRequest.ResRequestState.Getting)
                        {
                            loadingDialog = LoadingDialogHelper.showLoading(FamilyWifiSetActivity.this, loadingDialog);
                        }
                        else if(request.isDone())
                        {
                            LoadingDialogHelper.dismissLoading(loadingDialog);

                            // Only result code 10000 leads to another screen. Any other code is
                            // shown in an error dialog together with the modify-failed text.
                            if(request.resultCode == 10000)
                            {
                                Intent intent = null;
                                if(jumpType == 1)
                                {
                                    intent = new Intent(FamilyWifiSetActivity.this, WatchInfoActivity.class);
                                }
                                else
                                {
                                    intent = new Intent(FamilyWifiSetActivity.this, GuardActivity.class);
                                }

                                // With CLEAR_TOP and SINGLE_TOP, if the target activity is already
                                // in the task, the activities above it, this one included, are
                                // finished. The existing instance then receives the intent instead
                                // of a new one being created.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                            else
                            {
                                ErrorDialogHelper.showErrorCode(FamilyWifiSetActivity.this, R.string.modify_fail_remark, request.resultCode);
                            }
                        }
                    }
                });

        // If every row was unchecked before tapping finish, the selection is sent with an empty
        // SSID and MAC.
        AppManager.getInstance().getGuardModel().requestSetGuardWifi(
                request,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(),
                "homewifi",
                selectedWifi);
    }

    /**
     * Lists scan results with at most one of them checked. checkedStates maps each ScanResult
     * object to whether its row is checked, and rows read that map on bind so recycled views show
     * the right state.
     */
    private class WifiListAdapter extends RecyclerView.Adapter
    {
        private List<ScanResult> scanResults = new ArrayList<>();
        private HashMap<ScanResult, Boolean> checkedStates = new HashMap<>();

        public class WifiItemHolder extends RecyclerView.ViewHolder
        {
            public TextView nameText;
            public ImageView checkIcon;
            public ImageView arrowIcon;

            public WifiItemHolder(View view)
            {
                super(view);

                nameText = view.findViewById(R.id.name_text);
                checkIcon = view.findViewById(R.id.check_icon);
                arrowIcon = view.findViewById(R.id.arrow_icon);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((WifiItemHolder) holder, position);
        }
        
        @Override
        public int getItemCount()
        {
            // Guards against a null list so the view can always ask for a count.
            return scanResults == null ? 0 : scanResults.size();
        }

        /**
         * Keeps the passed list itself and removes entries with an empty SSID from it in place. It
         * then resets every remaining entry to unchecked.
         */
        public void setScanResults(List<ScanResult> scanResults)
        {
            this.scanResults = scanResults;

            for(int i=0; i<scanResults.size(); i++)
            {
                if(TextUtils.isEmpty(scanResults.get(i).SSID))
                {
                    scanResults.remove(i);
                    // Stepping i back stops the next element from being skipped. With A, empty, B,
                    // removing index 1 shifts B to index 1; i drops to 0, and the loop increment
                    // checks index 1 again.
                    --i;
                }
            }

            clearChecked();
        }

        /**
         * Maps every current result to false rather than leaving the map empty. Callers must
         * follow with notifyDataSetChanged so rows already on screen redraw.
         */
        public void clearChecked()
        {
            checkedStates.clear();

            for(ScanResult sr : scanResults)
            {
                checkedStates.put(sr, false);
            }
        }

        public WifiItemHolder createItemHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_cell, parent, false);
            WifiItemHolder holder = new WifiItemHolder(view);

            return holder;
        }

        public void bindItem(final WifiItemHolder holder, int position)
        {
            final ScanResult result = scanResults.get(position);
            holder.nameText.setText(result.SSID);

            // A result missing from the map counts as unchecked, and the null check avoids
            // unboxing a null Boolean.
            if(checkedStates.get(result) != null && checkedStates.get(result) == true)
            {
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The icon's visibility serves as the row's current state. Selecting a
                            // row also hides the saved and current checks, so at most one source
                            // is checked across the screen.
                            if(holder.checkIcon.getVisibility() == View.INVISIBLE)
                            {
                                // 选中
                                holder.checkIcon.setVisibility(View.VISIBLE);
                                savedWifiCheck.setVisibility(View.INVISIBLE);
                                currentWifiCheck.setVisibility(View.INVISIBLE);

                                // clearChecked runs before this result is marked, so the previous
                                // list choice is dropped. notifyDataSetChanged then redraws the
                                // other visible rows from the map.
                                clearChecked();
                                checkedStates.put(result, true);
                                notifyDataSetChanged();

                                selectedWifi.setSsid(result.SSID);
                                selectedWifi.setMac(result.BSSID);
                            }
                            else
                            {
                                holder.checkIcon.setVisibility(View.INVISIBLE);
                                // Deselecting touches only this row's entry and blanks
                                // selectedWifi, so no source remains chosen.
                                checkedStates.put(result, false);
                                selectedWifi.setSsid("");
                                selectedWifi.setMac("");
                            }
                        }
                    });
        }
    }
}
