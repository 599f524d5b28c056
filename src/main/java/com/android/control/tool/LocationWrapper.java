/*
 * Gives callers one shared wrapper that starts a fresh Baidu LocationClient for every request,
 * with GPS enabled and bd09ll coordinates, and reports the first fix it receives to the caller's
 * listener. The wrapper itself keeps no per-request state, so overlapping requests each get their
 * own client and their own single callback.
 */
package com.android.control.tool;

import com.android.application.DaowayApplication;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One-shot Baidu location: each startLocation runs a client for a single fix and stops it.
 */
public class LocationWrapper {
    private static LocationWrapper instance;

    public interface MyOnLocationResultListener {
        void onLocationSuccess(BDLocation location);

        void onLocationFail();
    }

    /**
     * Lazy singleton; synchronized so two first calls cannot each create an instance.
     */
    public static synchronized LocationWrapper getInstance() {
        if (instance == null) {
            instance = new LocationWrapper();
        }
        return instance;
    }

    /** A fix goes to onLocationSuccess; no fix (null, type 162 or Double.MIN_VALUE coordinates) to onLocationFail. */
    public void startLocation(final MyOnLocationResultListener listener) {
        // The application context is used so the client keeps no Activity alive.
        final LocationClient client = new LocationClient(DaowayApplication.getContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        client.setLocOption(option);
        client.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopped and unregistered before the result is passed on, so later fixes never
                // reach the listener and each call yields exactly one callback.
                client.stop();
                client.unRegisterLocationListener(this);
                if (location == null || location.getLocType() == 162
                        || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                    listener.onLocationFail();
                } else {
                    listener.onLocationSuccess(location);
                }
            }
        });
        client.start();
    }
}
