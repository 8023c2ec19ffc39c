// Stand-in for the Baidu map SDK (not served by any registry): what BaiduMap.addOverlay is given;
// each kind of options makes its own kind of overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
