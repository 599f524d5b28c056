/*
 * Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap, with its extra data.
 * Removing it takes it off its map; after a clear() it is on no map and removing does nothing.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    final Bundle extraInfo;
    boolean visible = true;

    Overlay(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        if (map != null) {
            map.overlays.remove(this);
            map = null;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
