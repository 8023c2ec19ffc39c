// Stand-in for the Baidu map SDK (not served by any registry): told the answer of a GeoCoder. Only
// the reverse lookup the project makes.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
