/*
 * Requests Baidu location fixes for as long as the service lives. onCreate configures and starts a
 * LocationClient with GPS on, the bd09ll coordinate type, a repeat span and a 10-second timeout,
 * and onDestroy unregisters the listener and stops the client. Each fix goes to
 * MyBDLocationListener, which skips null results, one specific location type code, and coordinates
 * equal to Double.MIN_VALUE.
 */
package com.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationService extends Service {
    private LocationClient mLocationClient;
    private MyBDLocationListener myBDLocationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs in onCreate, so repeated start commands on the same instance do not start a
        // second client.
        initLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化百度定位
     */
    private void initLocation(){
        // 定位初始化
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // 5*60*1000 = 300000 ms between requests.
        option.setScanSpan(5*60*1000); // 设置5分钟扫描一次
        option.setTimeOut(10*1000); // 设置定位超时时间为10秒
        // 设置locationClientOption
        mLocationClient.setLocOption(option);
        // 注册LocationListener监听器
        myBDLocationListener = new MyBDLocationListener();
        mLocationClient.registerLocationListener(myBDLocationListener);
        // 开启定位
        mLocationClient.start();
    }

    private class MyBDLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix passes only if it is non-null, its type code differs from 162, and both
            // coordinates differ from Double.MIN_VALUE.
            if (location != null && location.getLocType() != 162 && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                // 读取坐标，结果未使用
                location.getLatitude();
                location.getLongitude();
            }
        }
    }

    @Override
    public void onDestroy() {
        mLocationClient.unRegisterLocationListener(myBDLocationListener);
        if (mLocationClient != null) {
            mLocationClient.stop();
        }

        // Both fields are cleared after stopping, so the instance keeps no reference to the client
        // or the listener.
        mLocationClient = null;
        myBDLocationListener = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
