/*
 * A city row with names and coordinates read through getters; besides parsed rows, index rows are
 * built by hand with the four-argument constructor.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A city of the city list; sortKey is its index letter, hotCity the hot cities shown in one row.
 */
public class City implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private double lat;
    private double lng;
    private String city;
    private String county;
    private String province;
    private int isSelf;
    private String sortKey;
    private ArrayList<City> hotCity;

    /**
     * Needed for reflection-based creation, since declaring the other constructor removes the
     * default one.
     */
    public City() {
    }

    /**
     * Sets only sortKey, name and coordinates; city, county, province and hotCity stay null and
     * isSelf 0.
     */
    public City(String sortKey, String name, double lat, double lng) {
        this.sortKey = sortKey;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The list must be an ArrayList, or the cast throws ClassCastException; it is stored, not
     * copied.
     */
    public void setHotCity(List<City> hotCity) {
        this.hotCity = (ArrayList<City>) hotCity;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getProvince() {
        return province;
    }

    public int getIsSelf() {
        return isSelf;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public ArrayList<City> getHotCity() {
        return hotCity;
    }
}
