// Stand-in for the Baidu map SDK (not served by any registry): the outcome of a search. Only the
// error codes the project and the stand-in use.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        NETWORK_ERROR
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
