/*
 * Stand-in for the Baidu map SDK's MapStatus: centre, zoom, tilt and the visible area.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float overlook, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
        this.bound = bound;
    }

    public static class Builder {
        private LatLng target;
        private float zoom;
        private float overlook;

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** The visible area is known only once a map takes this status. */
        public MapStatus build() {
            return new MapStatus(target, zoom, overlook, null);
        }
    }
}
