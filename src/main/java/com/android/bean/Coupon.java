/*
 * Holds one coupon's data as a plain Serializable bean. Every field is private and is read or
 * written directly through its getter and setter, with no checks, defaults or derived values.
 * Amounts are doubles and times are longs. The nested ItemEntry type holds id/title pairs kept in
 * the services list. Nothing links one field to another, so callers must keep related values
 * consistent themselves, such as startTime with endTime, or the expired, used and willExpire
 * flags.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Coupon implements Serializable {

	/**
	 * Fixed serialization version; changing it makes Java serialization reject Coupon objects
	 * written under the old value with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3197293564256661614L;
	private String id;
	private String couponAllocId;
	private String name;
	private String note;
	private boolean willExpire;
	/**
	 * bill and minBill are plain doubles with no rounding, so an amount such as 0.1 is held only
	 * approximately.
	 */
	private double bill;
	private long startTime;
	private long endTime;
	private String type;
	private long createtime;
	/**
	 * This int field is separate from the boolean market field: getIsMarket/setIsMarket and
	 * isMarket/setMarket touch different fields, so setting one never updates the other.
	 */
	private int isMarket;
	private double minBill;
	private String purpose;
	private boolean expired;
	private boolean used;
	private String vaild_days;
	private boolean linqu;
	private double linquRatio;
	private boolean canLinqu;
	private int minLinquLevel;
	private String serviceTitle;
	private boolean maunal;
	/**
	 * getServices returns the same ArrayList that setServices stored, so a caller's edits to that
	 * list change this coupon. It stays null until setServices is called.
	 */
	private ArrayList<ItemEntry> services;
	
	/**
	 * The field is named isAvailable but its accessors are isAvailable/setAvailable, so JavaBeans
	 * introspection sees a property called available while mapping by field name sees isAvailable.
	 * The same split applies to isShowShare.
	 */
	private boolean isAvailable;
	private boolean disabled;
	private boolean firstDisabled;
	private boolean isShowShare;
	private String tip;
	private String priceId;
	/**
	 * Kept as an int rather than a boolean, so callers compare it against numbers; no range is
	 * enforced.
	 */
	private int canGave;
	private boolean market;
	private String categoryName;
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCouponAllocId() {
		return couponAllocId;
	}

	public void setCouponAllocId(String couponAllocId) {
		this.couponAllocId = couponAllocId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isWillExpire() {
		return willExpire;
	}

	public void setWillExpire(boolean willExpire) {
		this.willExpire = willExpire;
	}

	public double getBill() {
		return bill;
	}

	public void setBill(double bill) {
		this.bill = bill;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIsMarket() {
		return isMarket;
	}

	public void setIsMarket(int isMarket) {
		this.isMarket = isMarket;
	}

	public double getMinBill() {
		return minBill;
	}

	public void setMinBill(double minBill) {
		this.minBill = minBill;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getVaild_days() {
		return vaild_days;
	}

	public void setVaild_days(String vaild_days) {
		this.vaild_days = vaild_days;
	}

	public ArrayList<ItemEntry> getServices() {
		return services;
	}

	public void setServices(ArrayList<ItemEntry> services) {
		this.services = services;
	}

	public boolean isLinqu() {
		return linqu;
	}

	public void setLinqu(boolean linqu) {
		this.linqu = linqu;
	}

	public double getLinquRatio() {
		return linquRatio;
	}

	public void setLinquRatio(double linquRatio) {
		this.linquRatio = linquRatio;
	}

	public boolean isCanLinqu() {
		return canLinqu;
	}

	public void setCanLinqu(boolean canLinqu) {
		this.canLinqu = canLinqu;
	}

	public int getMinLinquLevel() {
		return minLinquLevel;
	}

	public void setMinLinquLevel(int minLinquLevel) {
		this.minLinquLevel = minLinquLevel;
	}

	/**
	 * Reads the boolean market field, not the int isMarket field, even though the method name
	 * matches that field.
	 */
	public boolean isMarket() {
		return market;
	}

	public void setMarket(boolean market) {
		this.market = market;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isFirstDisabled() {
		return firstDisabled;
	}

	public void setFirstDisabled(boolean firstDisabled) {
		this.firstDisabled = firstDisabled;
	}

	public boolean isShowShare() {
		return isShowShare;
	}

	public void setShowShare(boolean isShowShare) {
		this.isShowShare = isShowShare;
	}

	public int getCanGave() {
		return canGave;
	}

	public void setCanGave(int canGave) {
		this.canGave = canGave;
	}

	public String getServiceTitle() {
		return serviceTitle;
	}

	public void setServiceTitle(String serviceTitle) {
		this.serviceTitle = serviceTitle;
	}

	public boolean isMaunal() {
		return maunal;
	}

	public void setMaunal(boolean maunal) {
		this.maunal = maunal;
	}

	/**
	 * As a non-static inner class, an ItemEntry can only be created through an enclosing Coupon
	 * and keeps a reference to it, so Java serialization of an ItemEntry also writes that Coupon.
	 */
	public class ItemEntry implements Serializable {

		private static final long serialVersionUID = -5301920936121898911L;
		private String id;
		private String title;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
	}
}
