/*
 * Lists the cities the AMap offline map manager offers and keeps each row in step with AMap's
 * download callbacks. onCreate copies the offered cities into cities, moving the one matching the
 * map model's current city to the front, and builds the adapter from that list. onDownload updates
 * the matching entry and redraws the row at the same index. onCheckUpdate and onRemove turn their
 * results into an onDownload call with a fixed state. The manager is created with this activity as
 * its listener and destroyed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图: the cities AMap offers for offline use, the phone's own city first. Each row starts its
 * download (OfflineMapDownloader); AMap's progress reports redraw the row of that city.
 */
public class OffLineMapActivity extends BaseActivity implements OfflineMapManager.OfflineMapDownloadListener
{
    private OfflineMapManager offlineMapManager;
    private OfflineMapCityAdapter adapter;
    /**
     * Display order of the offered cities; onDownload finds a row by its index in this list.
     */
    private List<OfflineMapCity> cities = new ArrayList<>();
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        setTitleRes(R.string.offline_map_title);

        offlineMapManager = new OfflineMapManager(this, this);
        List<OfflineMapCity> offered = offlineMapManager.getOfflineMapCityList();
        // A null list leaves cities empty, which shows the empty view below.
        if (offered != null) {
            String currentCity = AppManager.getInstance().getMapModel().currentCity;
            for (OfflineMapCity city : offered) {
                // Each match is inserted at index 0, so it comes first. If several cities match,
                // the last one seen ends up first. A null current city leaves AMap's order
                // unchanged.
                if (currentCity != null && currentCity.equals(city.getCity())) {
                    cities.add(0, city);
                } else {
                    cities.add(city);
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OfflineMapCityAdapter(this, cities, offlineMapManager);
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.tv_offline_map_empty);
        emptyView.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the manager created in onCreate, after the base teardown.
        offlineMapManager.destroy();
    }

    /**
     * status is the city's new state (OfflineMapStatus), completeCode its percentage.
     */
    @Override
    public void onDownload(int status, int completeCode, String name)
    {
        // Searches by city name, and only the first match is updated; a name not in the list is
        // ignored. Example: a report for the city at index 3 sets its state and percentage and
        // redraws only row 3.
        for (int i = 0; i < cities.size(); i++) {
            OfflineMapCity city = cities.get(i);
            if (city.getCity().equals(name)) {
                city.setState(status);
                city.setCompleteCode(completeCode);
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name)
    {
        if (hasNew) {
            // 7: an update is available for a downloaded city
            onDownload(7, 0, name);
        }
    }

    @Override
    public void onRemove(boolean success, String name, String describe)
    {
        if (success) {
            // 6: not downloaded, the row offers the download again
            onDownload(6, 0, name);
        }
    }
}
