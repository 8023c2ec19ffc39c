// Stand-in for the Baidu map SDK (not served by any registry): the coordinate system that
// SDKInitializer.setCoordType is given. Only the constant the project uses.
package com.baidu.mapapi;

public enum CoordType {
    /** The Chinese national "Mars" coordinates (GCJ-02). */
    GCJ02
}
