/*
 * Stand-in for the Baidu map SDK's Marker: an overlay at one position.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final LatLng position;

    Marker(LatLng position, Bundle extraInfo) {
        super(extraInfo);
        this.position = position;
    }
}
