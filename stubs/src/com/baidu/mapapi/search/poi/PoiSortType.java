// Stand-in for the Baidu map SDK (not served by any registry): the order of a nearby search's places.
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive,
    distance_from_near_to_far
}
