// Stand-in for the Baidu map SDK (not served by any registry): the address of a point. Only the
// members the project reads.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    /** The parts of an address; a part not known is null. */
    public static class AddressComponent {
        public String countryName;
        public String province;
        public String city;
        public String district;
        public String town;
    }

    private final LatLng location;
    private final String address;
    private final AddressComponent addressDetail;
    private final List<PoiInfo> poiList = new ArrayList<>();

    ReverseGeoCodeResult(LatLng location, String address, AddressComponent addressDetail) {
        this.location = location;
        this.address = address;
        this.addressDetail = addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    /** Null when the parts of the address are not known. */
    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** The places near the point, nearest first. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
