/*
 * Holds one user address and its contact details as plain fields; most have setters, so screens
 * fill or edit an address by hand, while userAddressId and inScope have only getters and keep
 * whatever the parsed data gave them.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A user address (user address list, filled by Gson, or built by hand).
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null on an address built by hand, since nothing here sets it; only parsed addresses carry an
     * id.
     */
    private String userAddressId;
    private String contactPerson;
    private String phone;
    private String name;
    private String addr;
    private String area;
    private String city;
    private String doorNum;
    /**
     * An int, not a boolean; 0 on a new object.
     */
    private int isConfirm;
    private String communityId;
    /**
     * lat and lot default to 0.0, so an address built by hand without setLat and setLot carries 0,
     * 0.
     */
    private double lat;
    private double lot;
    /**
     * No setter: false on any Address built by hand, true only when parsed data says so.
     */
    private boolean inScope;

    public String getUserAddressId() {
        return userAddressId;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDoorNum() {
        return doorNum;
    }

    public void setDoorNum(String doorNum) {
        this.doorNum = doorNum;
    }

    public int getIsConfirm() {
        return isConfirm;
    }

    public void setIsConfirm(int isConfirm) {
        this.isConfirm = isConfirm;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLot() {
        return lot;
    }

    public void setLot(double lot) {
        this.lot = lot;
    }

    public boolean isInScope() {
        return inScope;
    }
}
