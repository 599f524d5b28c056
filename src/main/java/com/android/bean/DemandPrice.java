/*
 * Holds one price recommended for a Demand and is read-only once filled: all fields are private
 * with getters only, set through reflection or Java deserialization. first_reduce and total_reduce
 * are kept as strings, so any arithmetic on them needs parsing by the caller.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A price recommended for a demand.
 */
public class DemandPrice implements Serializable {
    private static final long serialVersionUID = 1L;
    private String directBookingId;
    private String priceId;
    private String priceName;
    private String serviceTitle;
    private String picUrl;
    private double price;
    private String unit;
    private String first_reduce;
    private String total_reduce;

    public String getDirectBookingId() {
        return directBookingId;
    }

    public String getPriceId() {
        return priceId;
    }

    public String getPriceName() {
        return priceName;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public double getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
    }

    public String getFirst_reduce() {
        return first_reduce;
    }

    public String getTotal_reduce() {
        return total_reduce;
    }
}
