/*
 * Lists Wi-Fi networks by SSID and reports a tapped network to SelectWifiActivity through
 * onWifiSelected. setWifiList filters out entries without an SSID and resets checkedMap.
 * bindHolder only fills in the SSID text and the click handler.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.HashMap;
import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter {
    private List<WifiInfo> wifiList;
    /**
     * Rebuilt by setWifiList, which maps every kept entry to false.
     */
    private HashMap<WifiInfo, Boolean> checkedMap = new HashMap<>();
    private SelectWifiActivity activity;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((WifiViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public WifiAdapter(SelectWifiActivity activity) {
        this.activity = activity;
    }

    public void setWifiList(List<WifiInfo> wifiList) {
        // A null list is ignored, and the previous list stays in place.
        if (wifiList == null) {
            return;
        }
        // The list is kept by reference and entries are removed from it directly, so the caller's
        // list also loses its entries without an SSID.
        this.wifiList = wifiList;
        checkedMap.clear();
        for (int i = 0;i < wifiList.size();i++) {
            WifiInfo wifiInfo = wifiList.get(i);
            if (!TextUtils.isEmpty(wifiInfo.getSsid())) {
                checkedMap.put(wifiInfo, false);
            } else {
                // 去掉没有 SSID 的项
                wifiList.remove(i);
                // Stepping back after a removal rechecks the entry that moved into index i: for
                // [A, empty, B], removing index 1 shifts B there, and i goes 1, 0, then 1 again,
                // so B is still checked.
                i--;
            }
        }

    }

    public WifiViewHolder createHolder(ViewGroup parent, int viewType) {
        return new WifiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi, parent, false));
    }

    public void bindHolder(WifiViewHolder holder, int position) {
        // Final so the anonymous listener captures the entry bound to this row at bind time.
        final WifiInfo wifiInfo = wifiList.get(position);
        holder.ssidText.setText(wifiInfo.getSsid());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onWifiSelected(wifiInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wifiList == null ? 0 : wifiList.size();
    }

    public class WifiViewHolder extends RecyclerView.ViewHolder {
        public TextView ssidText;
        public ImageView signalIcon;
        public ImageView lockIcon;

        public WifiViewHolder(View itemView) {
            super(itemView);
            ssidText = itemView.findViewById(R.id.text_view_item_wifi_ssid);
            signalIcon = itemView.findViewById(R.id.image_view_item_wifi_signal);
            lockIcon = itemView.findViewById(R.id.image_view_item_wifi_lock);
        }
    }
}
