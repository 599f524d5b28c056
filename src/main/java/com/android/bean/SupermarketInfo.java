/*
 * Carries one bookable listing as a plain Serializable value: its identity and category, a numeric
 * lifecycle state, fee and deposit settings, a daily booking window held as text times plus a
 * vacation span in epoch milliseconds, and the owner and community it belongs to. Every setter
 * stores its argument unchanged and every getter returns the stored value. Nothing here checks
 * ranges or links one field to another, so any rule such as fixFee versus noFixFeePrice is left to
 * callers. The nested OwnerEntity is written out with the listing through the owner field.
 */
package com.android.bean;

import java.io.Serializable;

public class SupermarketInfo implements Serializable {

    /**
     * Streams written with this value can be read back after compatible field additions only while
     * it stays the same, so keep it unless old serialized listings must be rejected.
     */
    private static final long serialVersionUID = -9046722695290696899L;
    private String id;
    private String categoryId;
    private String title;
    /**
     * Stored as a plain int with no range check: setState accepts any value, and a listing whose
     * state was never set reads 0.
     */
    private int state;//状态：草稿（0）、待分配管家（1）、待分配场馆（2），已上（3）、下架（4）
    private double fixFee;//0,可选，预约费
    private double noFixFeePrice;//0,可选 预约费大于0,不需要设置
    private double minBuyPrice;//最低网上消费，0表示不限
    /**
     * Kept as an int, so a fractional percentage cannot be represented here.
     */
    private int reserveMoneyPercent;//预约定金百分比，可选，0表示不预约定金
    private int onlinePay;//0,可选 是否支持网上支付,0，1表示不支持
    private double aheadHours;//可选 提前下单的小时数，默认为0小时
    private String availableDays;//可选 所有可预约时间通用
    /**
     * Both times stay as text and are never parsed in this class, so a malformed value is only
     * noticed by code that reads it.
     */
    private String startTime;//格式为 08:30
    private String endTime;//格式为 18:30
    /**
     * Both vacation bounds default to 0 and are set independently; nothing here requires the start
     * to come before the end.
     */
    private long startVacationTime;//milliseconds
    private long endVacationTime;//milliseconds
    private OwnerEntity owner;
    private Community community;
    private long nextAppointTime;//下次可预约的时间，为0的话可以随时预约
    /**
     * This is the only field with a non-zero initializer, so a listing built with new and never
     * filled reads 1 here while every other number reads 0.
     */
    private int isManyItems = 1;//是不是满减活动的货物 1不是满减，2是满减

    public void setId(String id) {
        this.id = id;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFixFee(double fixFee) {
        this.fixFee = fixFee;
    }

    public void setNoFixFeePrice(double noFixFeePrice) {
        this.noFixFeePrice = noFixFeePrice;
    }

    public void setMinBuyPrice(double minBuyPrice) {
        this.minBuyPrice = minBuyPrice;
    }

    public void setReserveMoneyPercent(int reserveMoneyPercent) {
        this.reserveMoneyPercent = reserveMoneyPercent;
    }

    public void setOnlinePay(int onlinePay) {
        this.onlinePay = onlinePay;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public void setAvailableDays(String availableDays) {
        this.availableDays = availableDays;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartVacationTime(long startVacationTime) {
        this.startVacationTime = startVacationTime;
    }

    public void setEndVacationTime(long endVacationTime) {
        this.endVacationTime = endVacationTime;
    }

    public void setOwner(OwnerEntity owner) {
        this.owner = owner;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }

    public double getFixFee() {
        return this.fixFee;
    }

    public double getNoFixFeePrice() {
        return this.noFixFeePrice;
    }

    public double getMinBuyPrice() {
        return this.minBuyPrice;
    }

    public int getReserveMoneyPercent() {
        return this.reserveMoneyPercent;
    }

    public int getOnlinePay() {
        return this.onlinePay;
    }

    public double getAheadHours() {
        return this.aheadHours;
    }

    public String getAvailableDays() {
        return this.availableDays;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public long getStartVacationTime() {
        return this.startVacationTime;
    }

    public long getEndVacationTime() {
        return this.endVacationTime;
    }

    public OwnerEntity getOwner() {
        return owner;
    }

    public Community getCommunity() {
        return community;
    }

    public long getNextAppointTime() {
        return nextAppointTime;
    }

    public void setNextAppointTime(long nextAppointTime) {
        this.nextAppointTime = nextAppointTime;
    }

    public int getIsManyItems() {
        return isManyItems;
    }

    public void setIsManyItems(int isManyItems) {
        this.isManyItems = isManyItems;
    }

    /**
     * Holds the owner's public profile inside a listing and has its own stream version. It must
     * implement Serializable because SupermarketInfo keeps it in a non-transient field; without
     * it, serializing a listing that has an owner would throw NotSerializableException.
     */
    public static class OwnerEntity implements Serializable {
        private static final long serialVersionUID = 8904926303598514073L;
        private String id;
        private String iconUrl;
        private String nick;
        /**
         * Both ints are stored as given with no meaning encoded in this class, and both read 0
         * until set.
         */
        private int sex;
        private int phoneCertified;

        public void setId(String id) {
            this.id = id;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setPhoneCertified(int phoneCertified) {
            this.phoneCertified = phoneCertified;
        }

        public String getId() {
            return id;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getNick() {
            return nick;
        }

        public int getSex() {
            return sex;
        }

        public int getPhoneCertified() {
            return phoneCertified;
        }
    }
}
