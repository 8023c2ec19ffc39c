// Stand-in for the Baidu map SDK (not served by any registry): something drawn on the map. It keeps
// its drawing order; nothing is drawn.
package com.baidu.mapapi.map;

public abstract class Overlay {

    int zIndex;

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
