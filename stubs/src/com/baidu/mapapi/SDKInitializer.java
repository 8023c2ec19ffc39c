// Stand-in for the Baidu map SDK (not served by any registry): start-up of the map SDK. It only
// keeps what it is given; there is no map engine to start.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private static Context context;
    private static CoordType coordType;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        SDKInitializer.context = context;
    }

    public static void setCoordType(CoordType coordType) {
        SDKInitializer.coordType = coordType;
    }
}
