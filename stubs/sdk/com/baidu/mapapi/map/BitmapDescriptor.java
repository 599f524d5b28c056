/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, kept as its source
 * (a resource id or a view).
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
