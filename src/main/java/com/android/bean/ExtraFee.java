/*
 * Carries one extra fee as a Serializable bean: a name, a double amount and an int distance. Each
 * value is set and read directly, and nothing here validates the values or links the amount to the
 * distance.
 */
package com.android.bean;

import java.io.Serializable;

public class ExtraFee implements Serializable{
	private static final long serialVersionUID = 3329911479751071303L;
	private double extraFeeBill;
	private int distance;
	private String extraFeeName;
	
	public double getExtraFeeBill() {
		return extraFeeBill;
	}
	public void setExtraFeeBill(double extraFeeBill) {
		this.extraFeeBill = extraFeeBill;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public String getExtraFeeName() {
		return extraFeeName;
	}
	public void setExtraFeeName(String extraFeeName) {
		this.extraFeeName = extraFeeName;
	}

}
