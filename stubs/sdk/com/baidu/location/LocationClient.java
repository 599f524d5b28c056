/*
 * Stand-in for the Baidu location SDK's LocationClient. No GPS, Wi-Fi or location server exists
 * here, so the fix comes from the System properties {@code stub.location.lat} and
 * {@code stub.location.lng}; when either is unset the fix is "no location" (type 162, both
 * coordinates Double.MIN_VALUE). After start() the fix goes to every listener on the main thread,
 * once, or every scan span (1000 ms or more) until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            String lat = System.getProperty("stub.location.lat");
            String lng = System.getProperty("stub.location.lng");
            BDLocation location = lat == null || lng == null
                    ? new BDLocation(162, Double.MIN_VALUE, Double.MIN_VALUE)
                    : new BDLocation(161, Double.parseDouble(lat), Double.parseDouble(lng));
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, option.scanSpan);
            } else {
                started = false;
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }
}
