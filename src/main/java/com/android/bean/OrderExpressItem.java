/*
 * Holds the express tracking of an order: its state, shipper and code, plus a list of TracesEntity
 * steps, each with a station and a createtime. All fields are getter-only and null or 0 until
 * filled. traces keeps whatever order it was filled in, as nothing here sorts it.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The express tracking of an order.
 */
public class OrderExpressItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String state;
    private String shipper;
    private String expressCode;
    private ArrayList<TracesEntity> traces;

    public String getState() {
        return state;
    }

    public String getShipper() {
        return shipper;
    }

    public String getExpressCode() {
        return expressCode;
    }

    public ArrayList<TracesEntity> getTraces() {
        return traces;
    }

    public static class TracesEntity implements Serializable {
        private static final long serialVersionUID = 1L;
        private String station;
        private long createtime;

        public String getStation() {
            return station;
        }

        public long getCreatetime() {
            return createtime;
        }
    }
}
