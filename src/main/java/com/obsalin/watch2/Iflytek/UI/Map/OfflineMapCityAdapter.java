/*
 * Binds offline map cities to rows inflated from item_offline_map. Each bind builds a fresh
 * OfflineMapDownloader for the holder, which attaches the button handler, fills in the name and
 * size, and renders the city's download state. All rows share the single OfflineMapManager passed
 * to the constructor.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obsalin.watch2.Iflytek.R;

import java.util.List;

public class OfflineMapCityAdapter extends RecyclerView.Adapter<OfflineMapCityAdapter.CityViewHolder> {

    private Context context;
    /**
     * Shared by every row; each downloader sends its pause, restart and download calls to this
     * same instance.
     */
    private OfflineMapManager offlineMapManager;
    private List<OfflineMapCity> cities;

    public OfflineMapCityAdapter(Context context, List<OfflineMapCity> cities, OfflineMapManager offlineMapManager) {
        this.context = context;
        this.cities = cities;
        this.offlineMapManager = offlineMapManager;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CityViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offline_map, parent, false));
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView statusView;
        Button actionButton;
        ProgressBar progressBar;
        /**
         * Replaced on every bind. The new downloader sets its own click listener on the same
         * button, which removes the previous one.
         */
        public OfflineMapDownloader task;

        public CityViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_offline_map_name);
            sizeView = itemView.findViewById(R.id.tv_offline_map_size);
            statusView = itemView.findViewById(R.id.tv_offline_map_status);
            actionButton = itemView.findViewById(R.id.bt_action);
            progressBar = itemView.findViewById(R.id.progressbar_offline_download);
        }
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        OfflineMapCity city = cities.get(position);
        // A null entry returns early, so the recycled holder keeps the previous city's views and
        // task.
        if (city == null) return;
        // The constructor attaches the button listener first; bindCity then sets the city that the
        // listener reads.
        holder.task = new OfflineMapDownloader(context, offlineMapManager, holder);
        holder.task.bindCity(city);
    }

    @Override
    public int getItemCount() {
        return cities == null ? 0 : cities.size();
    }

    /**
     * Only swaps the reference; the rows on screen change after the adapter is notified.
     */
    public void setCities(List<OfflineMapCity> cities) {
        this.cities = cities;
    }
}
