/*
 * Holds one order for list display: the buyer and seller User records, Category, Service1 and
 * Price objects, a list of Price items, address and timing data, status fields and several money
 * amounts. Every accessor reads or writes its field directly, so no amount is computed from the
 * others and no status text is derived from statusId. Nested objects and the items list are stored
 * by reference, so changes made through a getter affect this order. Any non-null nested object
 * must also be Serializable, or writing the order throws NotSerializableException.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 订单类（列表项）
 */
public class Order implements Serializable {

	/**
	 * Version 1L; changing it stops orders written under the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String dwid;
	private User buyer;// 请求方人员数据
	private User seller;// 响应方人员数据
	private Category category; // 类别信息
	private Service1 service; // 服务信息
	private Price price; // 价格信息
	/**
	 * items holds Price objects separately from the single price field; neither is derived from
	 * the other.
	 */
	private List<Price> items;//服务项
	private String city;
	/**
	 * Times are raw longs, and no setter here updates modifyTime.
	 */
	private long appointTime;
	private long createTime;
	private long modifyTime;
	private String address;
	private String note;
	/**
	 * statusId, statusTitle and statusDesc are set independently, so updating the id leaves the
	 * texts unchanged.
	 */
	private int statusId;// 状态类型id
	private String statusTitle;
	private String statusDesc;
	/**
	 * statusChanged is only a stored flag; no setter here raises it when statusId changes.
	 */
	private boolean statusChanged; // 状态是否改变
	/**
	 * totalPrice, appendBill, needAppendBill, fixFee, coupon, noFixFeePrice and comment_bonus are
	 * independent doubles. For example, setting fixFee to 10 leaves totalPrice and noFixFeePrice
	 * as they were, so callers must update related amounts together.
	 */
	private double totalPrice;
	/**
	 * paid is an int, not a boolean; no range is checked.
	 */
	private int paid;
	private double appendBill;
	private double needAppendBill;
	private double fixFee;
	private double coupon;
	private String couponId;
	private double comment_bonus;
	
	private double noFixFeePrice;
	/**
	 * Typed as OrderDetails.AppendOrder, so serializing an order with this field set also requires
	 * that type to be Serializable.
	 */
	private OrderDetails.AppendOrder appendOrder;
	private String contactPerson;
	private boolean quick;
	private String servImgUrl;
	

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getDwid() {
		return dwid;
	}

	public void setDwid(String dwid) {
		this.dwid = dwid;
	}

	public User getBuyer() {
		return buyer;
	}

	public void setBuyer(User buyer) {
		this.buyer = buyer;
	}

	public User getSeller() {
		return seller;
	}

	public void setSeller(User seller) {
		this.seller = seller;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Service1 getService() {
		return service;
	}

	public void setService(Service1 service) {
		this.service = service;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}


	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public String getStatusTitle() {
		return statusTitle;
	}

	public void setStatusTitle(String statusTitle) {
		this.statusTitle = statusTitle;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public boolean isStatusChanged() {
		return statusChanged;
	}

	public void setStatusChanged(boolean statusChanged) {
		this.statusChanged = statusChanged;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getAppointTime() {
		return appointTime;
	}

	public void setAppointTime(long appointTime) {
		this.appointTime = appointTime;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getServImgUrl() {
		return servImgUrl;
	}

	public void setServImgUrl(String servImgUrl) {
		this.servImgUrl = servImgUrl;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public double getCoupon() {
		return coupon;
	}

	public void setCoupon(double coupon) {
		this.coupon = coupon;
	}

	public List<Price> getItems() {
		return items;
	}

	public void setItems(List<Price> items) {
		this.items = items;
	}

	public int getPaid() {
		return paid;
	}

	public void setPaid(int paid) {
		this.paid = paid;
	}

	public double getNoFixFeePrice() {
		return noFixFeePrice;
	}

	public void setNoFixFeePrice(double noFixFeePrice) {
		this.noFixFeePrice = noFixFeePrice;
	}

	public double getFixFee() {
		return fixFee;
	}

	public void setFixFee(double fixFee) {
		this.fixFee = fixFee;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getAppendBill() {
		return appendBill;
	}

	public void setAppendBill(double appendBill) {
		this.appendBill = appendBill;
	}

	public double getNeedAppendBill() {
		return needAppendBill;
	}

	public void setNeedAppendBill(double needAppendBill) {
		this.needAppendBill = needAppendBill;
	}

	public OrderDetails.AppendOrder getAppendOrder() {
		return appendOrder;
	}

	public void setAppendOrder(OrderDetails.AppendOrder appendOrder) {
		this.appendOrder = appendOrder;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public double getComment_bonus() {
		return comment_bonus;
	}

	public void setComment_bonus(double comment_bonus) {
		this.comment_bonus = comment_bonus;
	}

	public boolean isQuick() {
		return quick;
	}

	public void setQuick(boolean quick) {
		this.quick = quick;
	}

}
