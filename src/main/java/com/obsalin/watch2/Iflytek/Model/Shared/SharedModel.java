package com.obsalin.watch2.Iflytek.Model.Shared;

import java.util.ArrayList;
import java.util.List;

/**
 * The Shared area's model, created by AppManager.
 */
public class SharedModel {
    private final List<WatchProtoTypeInfo> protoTypeList = new ArrayList<>();

    /**
     * The hardware prototypes of the watches that have one; a watch not in the list counts as
     * not prototype 1 (see WatchConfigModel). The live list, never null.
     */
    public List<WatchProtoTypeInfo> getProtoTypeList() {
        return protoTypeList;
    }
}
