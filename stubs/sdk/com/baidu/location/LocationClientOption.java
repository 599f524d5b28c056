/*
 * Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span changes what the
 * stand-in LocationClient does; GPS, coordinate type, timeout and mode have nothing to act on here.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    int scanSpan;

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setTimeOut(int timeOut) {
    }

    public void setLocationMode(LocationMode mode) {
    }
}
