/*
 * Serializable bean describing a location: the mLat and mLot coordinates as doubles, plus
 * province, city and district names, a detail address, a display address and the mAreaByIp string.
 * Each setter stores its argument as given, so no coordinate range or address format is checked.
 */
package com.android.bean;

import java.io.Serializable;

public class Location implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String mAreaByIp;
	private double mLat;
	private double mLot;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mDetailAddress;
    /**
     * mDisplayAddress is not built from mProvince, mCity, mDistrict or mDetailAddress; callers
     * must set it themselves.
     */
    private String mDisplayAddress;
	
	public double getLot() {
		return mLot;
	}

	public void setLot(double d) {
		this.mLot = d;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double d) {
		this.mLat = d;
	}

	public String getDetailAddress() {
		return mDetailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.mDetailAddress = detailAddress;
	}

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        this.mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        this.mDistrict = district;
    }

    public String getAreaByIp() {
		return mAreaByIp;
	}

	public void setAreaByIp(String areaByIp) {
		this.mAreaByIp = areaByIp;
	}

    public String getDisplayAddress() {
        return mDisplayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.mDisplayAddress = displayAddress;
    }

}
