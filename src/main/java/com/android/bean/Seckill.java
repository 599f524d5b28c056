/*
 * Describes one flash-sale item: its price and service, promotion and original prices, a sale
 * window given by startTime and expiredTime, and the category it is grouped under. Only
 * expiredTime and first can change after filling, through their setters.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A flash-sale item; category is the category id, first marks the first item of a category.
 */
public class Seckill implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Held as an int here, unlike the String priceId of DemandPrice.
     */
    private int priceId;
    private String priceName;
    private String serviceName;
    private String picUrl;
    private String description;
    private double promotionPrice;
    private double originPrice;
    private String priceUnit;
    private long startTime;
    private long expiredTime;
    private String category;
    private boolean first;

    public int getPriceId() {
        return priceId;
    }

    public String getPriceName() {
        return priceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getDescription() {
        return description;
    }

    public double getPromotionPrice() {
        return promotionPrice;
    }

    public double getOriginPrice() {
        return originPrice;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    /**
     * The only data field with a setter, so the end of the sale window can move while startTime
     * stays fixed.
     */
    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getCategory() {
        return category;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
