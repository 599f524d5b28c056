/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: the parts of a map status to change
 * (a null target, a zoom of 0 or a null tilt keep the map's current value).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target;
    final float zoom;
    final Float overlook;

    MapStatusUpdate(LatLng target, float zoom, Float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }
}
