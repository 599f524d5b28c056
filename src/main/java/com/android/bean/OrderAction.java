/*
 * Plain bean for one action in an order's status history: the status id and title, separate buyer,
 * seller and order status descriptions, a note, the acting user's id, nick and icon, and two long
 * times. Every accessor passes its field straight through. It is not Serializable. Unlike Order
 * and OrderHistory it keeps statusId as a String, so comparing it with the int status codes in
 * OrderHistory needs a conversion.
 */
package com.android.bean;

public class OrderAction {
	private String statusId;//状态类型id
	private String statusTitle;//状态标题
	private String buyerStatusDesc;//状态描述
	private String sellerStatusDesc;
	private String orderStatusDesc;
	private String note;
	private String userIconUrl;
	private String userId;
	private String userNick;
	/**
	 * actionTime and createtime are stored separately; neither is filled from the other when one
	 * is missing.
	 */
	private long actionTime;
	private long createtime;
	
	public String getStatusId() {
		return statusId;
	}
	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	public String getStatusTitle() {
		return statusTitle;
	}
	public void setStatusTitle(String statusTitle) {
		this.statusTitle = statusTitle;
	}
	public String getBuyerStatusDesc() {
		return buyerStatusDesc;
	}
	public void setBuyerStatusDesc(String buyerStatusDesc) {
		this.buyerStatusDesc = buyerStatusDesc;
	}
	public String getSellerStatusDesc() {
		return sellerStatusDesc;
	}
	public void setSellerStatusDesc(String sellerStatusDesc) {
		this.sellerStatusDesc = sellerStatusDesc;
	}
	public String getOrderStatusDesc() {
		return orderStatusDesc;
	}
	public void setOrderStatusDesc(String orderStatusDesc) {
		this.orderStatusDesc = orderStatusDesc;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getUserIconUrl() {
		return userIconUrl;
	}
	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserNick() {
		return userNick;
	}
	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}
	public long getActionTime() {
		return actionTime;
	}
	public void setActionTime(long actionTime) {
		this.actionTime = actionTime;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	
	
}
