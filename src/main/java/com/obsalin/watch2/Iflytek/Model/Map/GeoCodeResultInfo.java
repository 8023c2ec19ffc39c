package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 逆地理编码结果 for one position: a short address for display, the full formatted address, its
 * parts and the nearby places, nearest first. tb_watch_status keeps it as toJSONString() in the
 * column "address".
 */
public class GeoCodeResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String simpleAddress = "";
    private String formatAddress = "";
    private AddressComponentInfo addressComponentInfo;
    private ArrayList<MapPoiInfo> poiInfoList = new ArrayList<>();

    public GeoCodeResultInfo() {
    }

    /**
     * Keys "simple_address", "format_address", "address_component" (object, see
     * AddressComponentInfo) and "poi_list" (array, see MapPoiInfo). A missing component object
     * leaves getAddressComponentInfo() null; a missing list gives an empty one.
     */
    public GeoCodeResultInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        setSimpleAddress(json.getString("simple_address"));
        setFormatAddress(json.getString("format_address"));
        JSONObject component = json.getJSONObject("address_component");
        if (component != null) {
            addressComponentInfo = new AddressComponentInfo(component);
        }
        JSONArray pois = json.getJSONArray("poi_list");
        if (pois != null) {
            for (int i = 0; i < pois.size(); i++) {
                JSONObject poi = pois.getJSONObject(i);
                if (poi != null) {
                    poiInfoList.add(new MapPoiInfo(poi));
                }
            }
        }
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress == null ? "" : simpleAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress == null ? "" : formatAddress;
    }

    public AddressComponentInfo getAddressComponentInfo() {
        return addressComponentInfo;
    }

    public void setAddressComponentInfo(AddressComponentInfo addressComponentInfo) {
        this.addressComponentInfo = addressComponentInfo;
    }

    /**
     * The live list, never null.
     */
    public List<MapPoiInfo> getPoiInfoList() {
        return poiInfoList;
    }

    public void setPoiInfoList(List<MapPoiInfo> poiInfoList) {
        this.poiInfoList = poiInfoList == null ? new ArrayList<MapPoiInfo>() : new ArrayList<>(poiInfoList);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("simple_address", simpleAddress);
        json.put("format_address", formatAddress);
        if (addressComponentInfo != null) {
            json.put("address_component", addressComponentInfo.toJSONObject());
        }
        JSONArray pois = new JSONArray();
        for (MapPoiInfo poi : poiInfoList) {
            pois.add(poi.toJSONObject());
        }
        json.put("poi_list", pois);
        return json;
    }

    /**
     * The text stored in tb_watch_status.address; GeoCodeResultInfo(JSONObject) reads it back.
     */
    public String toJSONString() {
        return toJSONObject().toJSONString();
    }
}
