/*
 * Lets the user pick a guard site (one of two kinds, chosen by an integer extra) from nearby
 * points of interest, a keyword search or the current location, using whichever map search library
 * the app's map model names. onCreate reads the intent extras and a default position, builds the
 * views, then starts location updates; each location fix updates siteInfo and cityName and runs a
 * nearby search that fills the name list. Submitting the search box runs a keyword search that
 * fills the address list instead. Every selection path either opens ModifyGuardSiteActivity or
 * returns the chosen MapPoiInfo as the activity result, depending on firstSet.
 */
package com.obsalin.watch2.Iflytek.UI.Guard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiSearch;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Helper.Map.CoordinateConverter;
import com.obsalin.watch2.Iflytek.Model.Map.MapPoiInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Map.MapController;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The two adapters are inner classes so their click handlers can read firstSet, jumpType and
 * siteType and call startActivity, setResult and finish on this activity.
 */
public class GuardSiteSetActivity extends BaseActivity
{
    // Views
    private ImageView clearButton;
    private TextView cancelButton;
    private TextView confirmButton;
    private EditText searchInput;
    /**
     * Filled only by searchNearbyPois through nameAdapter.
     */
    private RecyclerView nameResultList;
    /**
     * Filled only by searchPoiByKeyword through addressAdapter.
     */
    private RecyclerView addressResultList;
    private PoiNameAdapter nameAdapter;
    private PoiAddressAdapter addressAdapter;
    /**
     * defaultPanel and searchResultPanel are toggled as a pair: search focus shows the results
     * panel, and the cancel button restores the default one.
     */
    private LinearLayout defaultPanel;
    private LinearLayout searchResultPanel;
    private TextView titleText;
    // Data
    private int siteType = 0;
    /**
     * Read from the intent and forwarded unchanged to ModifyGuardSiteActivity; nothing here
     * branches on it.
     */
    private int jumpType = 0;
    /**
     * Decides whether a selection opens ModifyGuardSiteActivity (true) or is handed back to the
     * caller as the result (false).
     */
    private boolean firstSet;
    /**
     * Current position: starts as the map model's default point and is overwritten by each
     * location fix; the "set from map" button sends it as-is.
     */
    private MapPoiInfo siteInfo;
    /**
     * City passed to keyword searches; replaced by the cityCode from each location fix.
     */
    private String cityName;
    // Map search
    private int mapProvider = 0;
    /**
     * When false, every search result point is passed through CoordinateConverter before it is
     * stored.
     */
    private boolean skipCoordConversion = false;
    private MapController mapLocator;
    /**
     * Each search overwrites these fields with a new search object.
     */
    private PoiSearch amapPoiSearch;
    private com.baidu.mapapi.search.poi.PoiSearch baiduPoiSearch;
    /**
     * Token returned by startLocation and handed back to stopLocation in onDestroy.
     */
    private Object locationToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guard_setting_site_set);

        // 获取意图Intent数据
        siteType = getIntent().getIntExtra("INTENT_KEY_SITE_TYPE",0);
        jumpType = getIntent().getIntExtra("INTENT_KEY_JUMP_TYPE",0);
        // A missing extra defaults to true, so a plain launch behaves as a first-time set.
        firstSet = getIntent().getBooleanExtra("INTENT_KEY_IS_FIRST_SET",true);

        mapProvider = AppManager.getInstance().getMapModel().getMapProvider();
        // The controller is built here, before initLocation, because onDestroy calls stopLocation
        // on it unconditionally.
        mapLocator = new MapController(mapProvider,this);
        siteInfo = new MapPoiInfo();

        // 设置默认位置
        double lat = AppManager.getInstance().getMapModel().defaultLat;
        double lon = AppManager.getInstance().getMapModel().defaultLng;
        int mapType = AppManager.getInstance().getMapModel().coordType;
        // The default point is converted only when the model's coordType equals 10; any other
        // value is used as stored.
        if(10 == mapType)
        {
            // 转换坐标系
            Map<String,Double> coordMap =
                    CoordinateConverter.convert(lat,lon);
            lat = coordMap.get("lat");
            lon = coordMap.get("lon");
        }
        siteInfo.setLat(lat);
        siteInfo.setLng(lon);
        // This city is used by keyword searches until the first location fix replaces it.
        cityName = AppManager.getInstance().getMapModel().cityName;

        // 初始化子View视图
        initViews();
        // 初始化地图定位
        initLocation();
    }

    /**
     * Binds the views, wires the search box listeners, sets texts by site type and attaches the
     * selection handlers.
     */
    private void initViews()
    {
        // 获取控件引用
        defaultPanel = findViewById(R.id.setting_site_default_layout);
        searchResultPanel = findViewById(R.id.setting_site_search_layout);
        titleText = findViewById(R.id.top_bar_title_text);
        confirmButton = findViewById(R.id.menu_save_btn);
        searchInput = findViewById(R.id.site_input_bar);
        nameResultList = findViewById(R.id.setting_site_name_list);

        nameResultList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false));
        // Fixed size is declared because data changes come only through notifyDataSetChanged after
        // a full list swap.
        nameResultList.setHasFixedSize(true);
        nameAdapter = new PoiNameAdapter();
        nameResultList.setAdapter(nameAdapter);
        nameResultList.addItemDecoration(new DividerItemDecoration(
                this, 1,false));

        addressResultList = findViewById(R.id.setting_site_address_list);
        addressResultList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false));
        addressResultList.setHasFixedSize(true);
        addressAdapter = new PoiAddressAdapter();
        addressResultList.setAdapter(addressAdapter);
        addressResultList.addItemDecoration(new DividerItemDecoration(
                this, 1,false));

        // 清除搜索栏按钮
        clearButton = findViewById(R.id.clear_keyword_btn);
        // Clearing the text leaves focus in the box, so the results panel stays visible;
        // afterTextChanged then hides this button.
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                searchInput.setText("");
            }
        });

        // 搜索取消按钮
        cancelButton = findViewById(R.id.input_cancel_text);
        // Fully leaves search mode: empties and unfocuses the box, hides the soft keyboard, hides
        // itself and switches back to the default panel.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 清空并取消焦点
                searchInput.setText("");
                searchInput.clearFocus();
                // 隐藏输入法
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // 隐藏取消按钮
                cancelButton.setVisibility(View.GONE);
                // 显示默认视图
                defaultPanel.setVisibility(View.VISIBLE);
                searchResultPanel.setVisibility(View.GONE);
            }
        });

        // 搜索栏获得焦点，显示取消按钮
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Only gaining focus is handled; losing focus after a search submit leaves the
                // results panel visible so the results can be seen.
                if(hasFocus)
                {
                    cancelButton.setVisibility(View.VISIBLE);
                    // 隐藏默认界面
                    defaultPanel.setVisibility(View.GONE);
                    // 显示 搜索结果 界面
                    searchResultPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // 搜索编辑框点击搜索键触发搜索
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
            {
                // 搜索键
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The keyword is trimmed, so input made only of spaces counts as empty and
                    // starts no search.
                    String keyword = searchInput.getText().toString().trim();
                    if(!TextUtils.isEmpty(keyword))
                    {
                        // 对关键字展开搜索
                        searchPoiByKeyword(keyword);
                        // 清空焦点
                        searchInput.clearFocus();
                        // 隐藏输入法
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                searchInput.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // Returns true for every editor action, consuming each action including non-search
                // ones.
                return true;
            }
        });
        // 输入栏文本变化时，控制清除按钮的显示和隐藏
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The clear button appears only while the box holds at least one character.
                if(editable.length() > 0)
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // 根据地理围栏类型，定制界面内容
        if(siteType == 1)
        {
            // siteType 1 gets one set of title, hint and confirm texts; every other value,
            // including the default 0, gets the second set.
            setTitleRes(R.string.guard_setting_site_set_father);
            searchInput.setHint(R.string.guard_setting_site_set_father_input_hint);
            confirmButton.setText(R.string.guard_setting_site_set_father_confirm);
        }
        else
        {
            setTitleRes(R.string.guard_setting_site_set_school);
            searchInput.setHint(R.string.guard_setting_site_set_school_input_hint);
            confirmButton.setText(R.string.guard_setting_site_set_school_confirm);
        }

        // 触摸时隐藏输入法
        ImageView mapSearchBtn = findViewById(R.id.search_in_map);
        // Touching this button hides the soft keyboard on press without consuming the press, as
        // handleListTouch describes.
        mapSearchBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                return handleListTouch(motionEvent);
            }
        });

        // 从地图中选址
        LinearLayout setPositionBtn = findViewById(R.id.set_position_from_map);
        // Uses the position in siteInfo, which is the default point until a location fix arrives.
        setPositionBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Mirrors the list item click handlers, but sends siteInfo instead of a search
                // result.
                if(firstSet)
                {
                    Intent modifyIntent = new Intent(
                            GuardSiteSetActivity.this,ModifyGuardSiteActivity.class);
                    // 传入意图Intent
                    modifyIntent.putExtra("INTENT_KEY_JUMP_TYPE",jumpType);
                    modifyIntent.putExtra("INTENT_KEY_SITE_TYPE",siteType);
                    modifyIntent.putExtra("INTENT_KEY_SITE_INFO",siteInfo);
                    modifyIntent.putExtra("INTENT_KEY_IS_FIRST_SET",true);
                    // 启动选址页面
                    startActivity(modifyIntent);
                }
                else
                {
                    // 需要把修改后的数据返回
                    Intent modifyIntent = new Intent();
                    // 传入意图Intent
                    modifyIntent.putExtra("INTENT_KEY_SITE_INFO",siteInfo);
                    // 返回选址
                    setResult(RESULT_OK,modifyIntent);
                    // The caller receives siteInfo under INTENT_KEY_SITE_INFO with RESULT_OK.
                    finish();
                }
            }
        });
    }

    /**
     * Releases the search and location resources started by this activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // 注销百度poi搜索服务
        if(baiduPoiSearch != null)
        {
            // Only the most recent Baidu search object is held in the field, so only that one is
            // destroyed here.
            baiduPoiSearch.destroy();
        }

        // 定位结束
        mapLocator.stopLocation(locationToken);
    }

    // 初始化地图定位
    private void initLocation()
    {
        // Shows a searching message until the first fix replaces it with the address.
        titleText.setText(R.string.location_search);
        // 开始定位
        locationToken = mapLocator.startLocation(new MapController.MapLocationListener()
        {
            @Override
            public void onLocationChanged(double lat, double lon, float accuracy, String address, String cityCode)
            {
                // Each fix replaces the position, address and city, so later keyword searches and
                // the "set from map" button use the latest fix.
                siteInfo.setLat(lat);
                siteInfo.setLng(lon);
                siteInfo.setAddress(address);
                // The listener's cityCode value is stored as the city name used by keyword
                // searches.
                cityName = cityCode;
                // 更新界面
                titleText.setText(address);
                // 展开搜索
                searchNearbyPois();
            }
        });
    }

    // 搜索当前坐标点附近的POI
    private void searchNearbyPois()
    {
        // siteType 0 searches with the school keyword; every other type uses the primary-school
        // keyword.
        String keyword;
        if(siteType == 0)
        {
            keyword = getString(R.string.school);
        }
        else
        {
            keyword = getString(R.string.primary_school);
        }
        // 适配地图
        if(mapProvider == 0)
        {
            // 按POI类型搜索
            String poiType = siteType == 0 ? "140000" : "120000";
            // The com.amap query combines the keyword with a type code chosen by siteType and an
            // empty city, so the area comes only from the bound set below.
            PoiSearch.Query amapQuery = new PoiSearch.Query(keyword,poiType,"");
            // Only one page of at most 30 results is requested; later pages are never fetched.
            amapQuery.setPageSize(30);
            // 搜索监听
            amapPoiSearch = new PoiSearch(this,amapQuery);
            // Results arrive asynchronously through this listener, which rebuilds the whole list
            // for nameAdapter.
            amapPoiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener()
            {
                @Override
                public void onPoiSearched(com.amap.api.services.poisearch.PoiResult poiResult, int resultCode)
                {
                    // Only resultCode 1000 is handled; any other code, a null result or a null POI
                    // list leaves the current list unchanged.
                    if(resultCode == 1000)
                    {
                        if(poiResult == null)
                        {
                            return;
                        }
                        List<com.amap.api.services.core.PoiItem> pois = poiResult.getPois();
                        if(pois == null)
                        {
                            return;
                        }
                        // 填充数据
                        List<MapPoiInfo> mapPoiList = new ArrayList<>();
                        // Each item becomes a MapPoiInfo holding the title as name and the snippet
                        // as address.
                        for(com.amap.api.services.core.PoiItem poiItem : pois)
                        {
                            double gaoDeLat = poiItem.getLatLonPoint().getLatitude();
                            double gaoDeLon = poiItem.getLatLonPoint().getLongitude();
                            if(skipCoordConversion == false)
                            {
                                // 转换坐标系
                                Map<String,Double> coordMap =
                                        CoordinateConverter.convert(gaoDeLat,gaoDeLon);
                                gaoDeLat = coordMap.get("lat");
                                gaoDeLon = coordMap.get("lon");
                            }
                            MapPoiInfo mapPoi = new MapPoiInfo();
                            mapPoi.setLat(gaoDeLat);
                            mapPoi.setLng(gaoDeLon);
                            mapPoi.setName(poiItem.getTitle());
                            mapPoi.setAddress(poiItem.getSnippet());
                            mapPoiList.add(mapPoi);
                        }
                        // 刷新数据源
                        nameAdapter.setItems(mapPoiList);
                        // setItems only swaps the list reference, so this notify call is what
                        // makes the view redraw.
                        nameAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPoiItemSearched(com.amap.api.services.core.PoiItem poiItem, int resultCode)
                {
                }
            });
            // 设置附近范围
            amapPoiSearch.setBound(new PoiSearch.SearchBound(
                    new LatLonPoint(siteInfo.getLat(),siteInfo.getLng()),10000));
            // The bound is a circle of radius 10000 around the current siteInfo point, and it must
            // be set before this async call starts the search.
            amapPoiSearch.searchPOIAsyn();
        }
        else if(mapProvider == 1)
        {
            // poi检索
            baiduPoiSearch = com.baidu.mapapi.search.poi.PoiSearch.newInstance();
            // The Baidu nearby search uses the keyword only, without the type code, sorted nearest
            // first, at most 30 results within radius 10000 of siteInfo.
            PoiNearbySearchOption nearSearchOption = new PoiNearbySearchOption()
                    .keyword(keyword).sortType(PoiSortType.distance_from_near_to_far)
                    .pageCapacity(30).location(new LatLng(siteInfo.getLat(),siteInfo.getLng())).radius(10000);
            baiduPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener()
            {
                @Override
                public void onGetPoiResult(PoiResult poiResult)
                {
                    // A null result or any error code other than NO_ERROR, including no results,
                    // leaves the name list as it was.
                    if(poiResult == null || poiResult.error != SearchResult.ERRORNO.NO_ERROR)
                    {
                        return;
                    }
                    // Each Baidu PoiInfo gives its location, name and address fields to a new
                    // MapPoiInfo, converted in the same way as in the com.amap path.
                    List<PoiInfo> pois = poiResult.getAllPoi();
                    if(pois == null)
                    {
                        return;
                    }
                    // 填充数据
                    List<MapPoiInfo> mapPoiList = new ArrayList<>();
                    for(PoiInfo poiItem : pois)
                    {
                        double baiduLat = poiItem.location.latitude;
                        double baiduLon = poiItem.location.longitude;
                        if(skipCoordConversion == false)
                        {
                            // 转换坐标系
                            Map<String,Double> coordMap =
                                    CoordinateConverter.convert(baiduLat,baiduLon);
                            baiduLat = coordMap.get("lat");
                            baiduLon = coordMap.get("lon");
                        }
                        MapPoiInfo mapPoi = new MapPoiInfo();
                        mapPoi.setLat(baiduLat);
                        mapPoi.setLng(baiduLon);
                        mapPoi.setName(poiItem.name);
                        mapPoi.setAddress(poiItem.address);
                        mapPoiList.add(mapPoi);
                    }
                    // 刷新数据源
                    nameAdapter.setItems(mapPoiList);
                    // Detail and indoor callbacks below are empty; only the nearby list result is
                    // used.
                    nameAdapter.notifyDataSetChanged();
                }

                @Override
                public void onGetPoiDetailResult(PoiDetailResult poiDetailResult)
                {

                }

                @Override
                public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult)
                {

                }

                @Override
                public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult)
                {

                }
            });

            // This search runs against the position captured in nearSearchOption when it was
            // built, not any later fix.
            baiduPoiSearch.searchNearby(nearSearchOption);
        }
    }

    // 通过关键字展开POI搜索
    private void searchPoiByKeyword(String name)
    {
        // 适配地图
        if(mapProvider == 0)
        {
            // 根据名字关键字搜索
            String poiType = siteType == 0 ? "140000" : "120000";
            // Unlike the nearby search, this query names the current cityName and has no bound, so
            // results are not tied to the current position.
            PoiSearch.Query amapQuery = new PoiSearch.Query(name,poiType,cityName);
            amapQuery.setPageSize(30);
            // With city limiting off, matches outside cityName may also be returned.
            amapQuery.setCityLimit(false);
            // Asks the com.amap search to include sub-POIs; the list below reads only each item's
            // title, snippet and point.
            amapQuery.requireSubPois(true);
            // 搜索监听
            amapPoiSearch = new PoiSearch(this,amapQuery);
            amapPoiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener()
            {
                @Override
                public void onPoiSearched(com.amap.api.services.poisearch.PoiResult poiResult, int resultCode)
                {
                    // Same handling as the nearby search, except the results replace the address
                    // list instead of the name list.
                    if(resultCode == 1000)
                    {
                        if(poiResult == null)
                        {
                            return;
                        }
                        List<com.amap.api.services.core.PoiItem> pois = poiResult.getPois();
                        if(pois == null)
                        {
                            return;
                        }
                        // 填充数据
                        List<MapPoiInfo> mapPoiList = new ArrayList<>();
                        for(com.amap.api.services.core.PoiItem poiItem : pois)
                        {
                            double gaoDeLat = poiItem.getLatLonPoint().getLatitude();
                            double gaoDeLon = poiItem.getLatLonPoint().getLongitude();
                            if(skipCoordConversion == false)
                            {
                                // 转换坐标系
                                Map<String,Double> coordMap =
                                        CoordinateConverter.convert(gaoDeLat,gaoDeLon);
                                gaoDeLat = coordMap.get("lat");
                                gaoDeLon = coordMap.get("lon");
                            }
                            MapPoiInfo mapPoi = new MapPoiInfo();
                            mapPoi.setLat(gaoDeLat);
                            mapPoi.setLng(gaoDeLon);
                            mapPoi.setName(poiItem.getTitle());
                            mapPoi.setAddress(poiItem.getSnippet());
                            mapPoiList.add(mapPoi);
                        }
                        // 刷新数据源
                        addressAdapter.setItems(mapPoiList);
                        // Keyword results go to addressAdapter, which shows both name and address
                        // for each item.
                        addressAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPoiItemSearched(com.amap.api.services.core.PoiItem poiItem, int resultCode)
                {
                }
            });

            amapPoiSearch.searchPOIAsyn();
        }
        else if(mapProvider == 1)
        {
            // poi检索
            baiduPoiSearch = com.baidu.mapapi.search.poi.PoiSearch.newInstance();
            // The Baidu city search uses the keyword and cityName with city limiting off and at
            // most 30 results; no type code is applied.
            PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
            citySearchOption.keyword(name);
            // 设置城市
            citySearchOption.city(cityName);
            citySearchOption.cityLimit(false);
            citySearchOption.pageCapacity(30);
            baiduPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener()
            {
                @Override
                public void onGetPoiResult(PoiResult poiResult)
                {
                    // An error or null result leaves the previous keyword results on screen.
                    if(poiResult == null || poiResult.error != SearchResult.ERRORNO.NO_ERROR)
                    {
                        return;
                    }
                    List<PoiInfo> pois = poiResult.getAllPoi();
                    if(pois == null)
                    {
                        return;
                    }
                    // 填充数据
                    List<MapPoiInfo> mapPoiList = new ArrayList<>();
                    for(PoiInfo poiItem : pois)
                    {
                        double baiduLat = poiItem.location.latitude;
                        double baiduLon = poiItem.location.longitude;
                        if(skipCoordConversion == false)
                        {
                            // 转换坐标系
                            Map<String,Double> coordMap =
                                    CoordinateConverter.convert(baiduLat,baiduLon);
                            baiduLat = coordMap.get("lat");
                            baiduLon = coordMap.get("lon");
                        }
                        MapPoiInfo mapPoi = new MapPoiInfo();
                        mapPoi.setLat(baiduLat);
                        mapPoi.setLng(baiduLon);
                        mapPoi.setName(poiItem.name);
                        mapPoi.setAddress(poiItem.address);
                        mapPoiList.add(mapPoi);
                    }
                    // 刷新数据源
                    addressAdapter.setItems(mapPoiList);
                    // As with the nearby search, notify is required after setItems for the list to
                    // redraw.
                    addressAdapter.notifyDataSetChanged();
                }

                @Override
                public void onGetPoiDetailResult(PoiDetailResult poiDetailResult)
                {

                }

                @Override
                public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult)
                {

                }

                @Override
                public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult)
                {

                }
            });

            // Results are delivered asynchronously to the listener above.
            baiduPoiSearch.searchInCity(citySearchOption);
        }
    }

    /**
     * Touch helper for the map search button and the address list items; it hides the keyboard
     * when a touch begins and returns whether to consume the event.
     */
    private boolean handleListTouch(MotionEvent motionEvent)
    {
        boolean shouldCatchEvent = false;
        switch(motionEvent.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // A press is not consumed, so the view's click listener still receives the tap.
            shouldCatchEvent = false;
            // 同时隐藏输入法
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            break;
        case MotionEvent.ACTION_MOVE:
            // Move events are consumed, so the view's own listener does not receive drags that
            // start on it; any other action, such as UP, returns false.
            shouldCatchEvent = true;
            break;
        }

        return shouldCatchEvent;
    }

    /**
     * Raw adapter for nearby results that shows only the name; it holds one view type, so every
     * holder it creates is a PoiNameHolder.
     */
    private class PoiNameAdapter extends RecyclerView.Adapter
    {
        /**
         * Null until the first nearby search result arrives; getItemCount treats null as empty.
         */
        private List<MapPoiInfo> poiItems;

        // 自定义 ViewHolder
        public class PoiNameHolder extends RecyclerView.ViewHolder
        {
            // 子View
            public TextView nameText;

            public PoiNameHolder(View holderView)
            {
                super(holderView);

                // 获取子View引用
                nameText = holderView.findViewById(R.id.item_site_set_address_text);
            }
        }

        /**
         * Replaces the reference without copying the list; the caller must call
         * notifyDataSetChanged afterwards.
         */
        public void setItems(List<MapPoiInfo> newPois)
        {
            poiItems = newPois;
        }

        // 创建 ViewHolder
        public PoiNameHolder createNameHolder(ViewGroup parentGroup, int type)
        {
            // 加载 ViewHolder 的 layout 文件
            View holderView =
                    LayoutInflater.from(parentGroup.getContext()).inflate(R.layout.item_site_set_name,
                            parentGroup,false);
            // 创建 ViewHolder 实例
            return new PoiNameHolder(holderView);
        }

        // 加载每项数据ItemView
        public void bindNameHolder(PoiNameHolder poiHolder, int position)
        {
            // The item is captured as final so the click listener sends the item at this position,
            // even though holders are reused and rebound.
            final MapPoiInfo poi = poiItems.get(position);
            // 显示标题
            poiHolder.nameText.setText(poi.getName());
            // item 单击事件
            poiHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same choice as the "set from map" button: with firstSet open
                    // ModifyGuardSiteActivity with the item, otherwise return it as the result and
                    // finish.
                    if(firstSet)
                    {
                        Intent modifyIntent = new Intent(
                                GuardSiteSetActivity.this,ModifyGuardSiteActivity.class);
                        // 传入意图Intent
                        modifyIntent.putExtra("INTENT_KEY_JUMP_TYPE",jumpType);
                        modifyIntent.putExtra("INTENT_KEY_SITE_TYPE",siteType);
                        modifyIntent.putExtra("INTENT_KEY_SITE_INFO",poi);
                        modifyIntent.putExtra("INTENT_KEY_IS_FIRST_SET",true);
                        // 启动选址页面
                        startActivity(modifyIntent);
                    }
                    else
                    {
                        // 需要把修改后的数据返回
                        Intent modifyIntent = new Intent();
                        // 传入意图Intent
                        modifyIntent.putExtra("INTENT_KEY_SITE_INFO",poi);
                        // 返回选址
                        setResult(RESULT_OK,modifyIntent);
                        finish();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Only one holder type exists, so viewType is passed along but not used to pick a
            // layout.
            return createNameHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because createNameHolder is the only source of holders for this
            // adapter.
            bindNameHolder((PoiNameHolder)holder,position);
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 before any results arrive, so the list starts empty without reading a null
            // list.
            return poiItems == null ? 0 : poiItems.size();
        }
    }

    /**
     * Raw adapter for keyword results; each row shows name and address, and touches on a row also
     * hide the keyboard.
     */
    private class PoiAddressAdapter extends RecyclerView.Adapter
    {
        private List<MapPoiInfo> poiItems;

        // 自定义 ViewHolder
        public class PoiAddressHolder extends RecyclerView.ViewHolder
        {
            // 子View
            public TextView nameText;
            public TextView addressText;

            /**
             * Both text views come from the item_site_set_address layout inflated in
             * createAddressHolder.
             */
            public PoiAddressHolder(View holderView)
            {
                super(holderView);

                // 获取子View引用
                nameText = holderView.findViewById(R.id.item_site_set_address_name_text);
                addressText = holderView.findViewById(R.id.item_site_set_address_text);
            }
        }

        public void setItems(List<MapPoiInfo> newPois)
        {
            poiItems = newPois;
        }

        // 创建 ViewHolder
        public PoiAddressHolder createAddressHolder(ViewGroup parentGroup, int type)
        {
            // 加载 ViewHolder 的 layout 文件
            View holderView =
                    LayoutInflater.from(parentGroup.getContext()).inflate(R.layout.item_site_set_address,
                            parentGroup,false);
            // 创建 ViewHolder 实例
            return new PoiAddressHolder(holderView);
        }

        // 加载每项数据ItemView
        public void bindAddressHolder(PoiAddressHolder poiHolder, int position)
        {
            // Keyword results are read from the list last set by searchPoiByKeyword; position must
            // be below getItemCount.
            final MapPoiInfo poi = poiItems.get(position);
            // 显示标题和地址
            poiHolder.nameText.setText(poi.getName());
            poiHolder.addressText.setText(poi.getAddress());
            // The touch listener hides the keyboard on press; because it returns false for the
            // press, the click listener below still fires on a tap.
            poiHolder.itemView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    return handleListTouch(motionEvent);
                }
            });
            // item 单击事件
            poiHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same selection rule as the name list: firstSet opens ModifyGuardSiteActivity
                    // with the item, otherwise the item is returned with RESULT_OK.
                    if(firstSet)
                    {
                        Intent modifyIntent = new Intent(
                                GuardSiteSetActivity.this,ModifyGuardSiteActivity.class);
                        // 传入意图Intent
                        modifyIntent.putExtra("INTENT_KEY_JUMP_TYPE",jumpType);
                        modifyIntent.putExtra("INTENT_KEY_SITE_TYPE",siteType);
                        modifyIntent.putExtra("INTENT_KEY_SITE_INFO",poi);
                        modifyIntent.putExtra("INTENT_KEY_IS_FIRST_SET",true);
                        // 启动选址页面
                        startActivity(modifyIntent);
                    }
                    else
                    {
                        // 需要把修改后的数据返回
                        Intent modifyIntent = new Intent();
                        // 传入意图Intent
                        modifyIntent.putExtra("INTENT_KEY_SITE_INFO",poi);
                        // 返回选址
                        setResult(RESULT_OK,modifyIntent);
                        finish();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createAddressHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because this adapter only creates PoiAddressHolder instances.
            bindAddressHolder((PoiAddressHolder)holder,position);
        }

        @Override
        public int getItemCount()
        {
            // An empty count before the first keyword search keeps the address list blank.
            return poiItems == null ? 0 : poiItems.size();
        }
    }
}
