// Stand-in for the Baidu map SDK (not served by any registry): a change of where the map looks, made
// by MapStatusUpdateFactory. Each part left null keeps its current value.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    final LatLng target;
    final Float zoom;
    final Float overlook;

    MapStatusUpdate(LatLng target, Float zoom, Float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }

    MapStatus applyTo(MapStatus current) {
        return new MapStatus(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom,
                overlook != null ? overlook : current.overlook);
    }
}
