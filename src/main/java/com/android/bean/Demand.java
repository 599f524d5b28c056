/*
 * Carries one released demand and the list of DemandPrice entries recommended for it. Apart from
 * showAllPrice, every field is private with only a getter, so values can only arrive through
 * reflection or Java deserialization, never through code in this class.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A released demand with the prices recommended for it.
 */
public class Demand implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String content;
    private String appointTime;
    private String createtime;
    private int expiryDate;
    private double bill;
    private String audio_url;
    /**
     * Not initialized here, so imgs stays null until filled and getImgs can return null.
     */
    private ArrayList<String> imgs;
    private String status;
    private int statusId;
    /**
     * Also null until filled; the class adds no entries itself.
     */
    private ArrayList<DemandPrice> recommend;
    /**
     * The only field with a setter. It starts false on a new instance and is not tied to the
     * contents of recommend.
     */
    private boolean showAllPrice;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getAppointTime() {
        return appointTime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public int getExpiryDate() {
        return expiryDate;
    }

    public double getBill() {
        return bill;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusId() {
        return statusId;
    }

    public ArrayList<DemandPrice> getRecommend() {
        return recommend;
    }

    public boolean isShowAllPrice() {
        return showAllPrice;
    }

    public void setShowAllPrice(boolean showAllPrice) {
        this.showAllPrice = showAllPrice;
    }
}
