// Stand-in for the Baidu map SDK (not served by any registry): a place's details (the project asks for none).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
