/*
 * Holds the service, location, scheduling and pricing data for an order, including service and
 * category ids, community address and coordinates, the bookable time window, a vacation period,
 * advance hours, fees and a list of Price entries. It is a Serializable bean whose getters and
 * setters store and return values unchanged. Related fields are not checked against each other,
 * for example the start and end times or the fee fields.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AgainOrder implements Serializable {
    private static final long serialVersionUID = 4761040813307749566L;


    /**
     * startTime : 上午7:30~9:30
     * endTime : 下午5:30~7:30
     * city : 北京
     * aheadHours : 1.5
     * noFixFeePrice : 19.2
     * prices : null
     */

    private long startVacationTime;
    /**
     * The vacation bounds are longs that default to 0. The class does not check that the end
     * follows the start, and their unit is decided by whoever fills them.
     */
    private long endVacationTime;
    /**
     * Time windows are display strings like the ones in the notes above, not parsed times, so any
     * ordering or comparison needs the caller to parse them first.
     */
    private String startTime;
    private String endTime;
    private String communityArea;
    private String communityId;
    private String city;
    private String serviceDescription;
    private String serviceTitle;
    private String serviceId;
    private String categoryId;
    /**
     * A String, not a number, so it has to be parsed before any arithmetic; the same holds for
     * availableDays.
     */
    private String reserveMoneyPercent;
    private String availableDays;
    private String street;
    private String communityAddr;
    /**
     * Fractional hours: the 1.5 in the notes above is one and a half hours, or 90 minutes.
     */
    private double aheadHours;
    private double noFixFeePrice;
    /**
     * Stored separately from noFixFeePrice; nothing here adds the two, so any total must be
     * computed by the caller.
     */
    private double fixFee;
    /**
     * An int that defaults to 0 when never set; the values it can take are decided outside this
     * class.
     */
    private int onlinePay;
    /**
     * May be null, as the notes above show, so check it before iterating.
     */
    private ArrayList<Price> prices;
    private String house;
    /**
     * Coordinates default to 0.0, which is itself a valid position, so an unset location cannot be
     * told from one at zero.
     */
    private double lng;
    private double lat;

    public String getCommunityAddr() {
        return communityAddr;
    }

    public void setCommunityAddr(String communityAddr) {
        this.communityAddr = communityAddr;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getAvailableDays() {
        return availableDays;
    }

    public void setAvailableDays(String availableDays) {
        this.availableDays = availableDays;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCommunityArea() {
        return communityArea;
    }

    public void setCommunityArea(String communityArea) {
        this.communityArea = communityArea;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getAheadHours() {
        return aheadHours;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public double getNoFixFeePrice() {
        return noFixFeePrice;
    }

    public void setNoFixFeePrice(double noFixFeePrice) {
        this.noFixFeePrice = noFixFeePrice;
    }

    /**
     * Returns the list itself, so changes made through it alter this object.
     */
    public ArrayList<Price> getPrices() {
        return prices;
    }

    public void setPrices(ArrayList<Price> prices) {
        this.prices = prices;
    }

    public int getOnlinePay() {
        return onlinePay;
    }

    public void setOnlinePay(int onlinePay) {
        this.onlinePay = onlinePay;
    }

    public String getReserveMoneyPercent() {
        return reserveMoneyPercent;
    }

    public void setReserveMoneyPercent(String reserveMoneyPercent) {
        this.reserveMoneyPercent = reserveMoneyPercent;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public double getFixFee() {
        return fixFee;
    }

    public void setFixFee(double fixFee) {
        this.fixFee = fixFee;
    }

    public long getStartVacationTime() {
        return startVacationTime;
    }

    public void setStartVacationTime(long startVacationTime) {
        this.startVacationTime = startVacationTime;
    }

    public long getEndVacationTime() {
        return endVacationTime;
    }

    public void setEndVacationTime(long endVacationTime) {
        this.endVacationTime = endVacationTime;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Takes the value as given with no range check, so a latitude outside -90 to 90 is stored
     * unchanged.
     */
    public void setLat(double lat) {
        this.lat = lat;
    }
}
