/*
 * A community record: userNum, serviceId and fromBaidu have only getters, while the id, name,
 * place and contact fields have setters so a community can be assembled or completed by hand.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A community (residential area); parent, doorNum, contactPerson and phone are set by the app.
 */
public class Community implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String city;
    private String area;
    private String addr;
    /**
     * lat and lot default to 0.0, so a community built by hand without setLat and setLot carries
     * 0, 0.
     */
    private double lat;
    private double lot;
    private int userNum;
    private String serviceId;
    /**
     * No setter, so a community built by hand always has false here.
     */
    private boolean fromBaidu;
    /**
     * The only boolean that can be changed after creation; a new Community starts false.
     */
    private boolean parent;
    /**
     * doorNum, contactPerson and phone are the same three details Address keeps, each with a
     * getter and setter of the same name.
     */
    private String doorNum;
    private String contactPerson;
    private String phone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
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

    public int getUserNum() {
        return userNum;
    }

    public String getServiceId() {
        return serviceId;
    }

    public boolean isFromBaidu() {
        return fromBaidu;
    }

    public boolean isParent() {
        return parent;
    }

    public void setParent(boolean parent) {
        this.parent = parent;
    }

    public String getDoorNum() {
        return doorNum;
    }

    public void setDoorNum(String doorNum) {
        this.doorNum = doorNum;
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
}
