/*
 * Stand-in for the Baidu map SDK's UiSettings. The stand-in map draws no compass and takes no
 * gestures, so these switches have nothing to change.
 */
package com.baidu.mapapi.map;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
