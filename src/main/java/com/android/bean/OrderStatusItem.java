/*
 * Serializable bean for one step in an order's progress: separate buyer and seller titles, a note,
 * an ext string with an int extType beside it, a long createtime, an int state and an
 * OrderExpressItem. Accessors pass values straight through, so extType is never checked against
 * ext.
 */
package com.android.bean;

import java.io.Serializable;

public class OrderStatusItem implements Serializable {
	private static final long serialVersionUID = -730543460996067765L;
	private String buyerTitle;
	private String sellerTitle;
	private String note;
	private String ext;
	private int extType;
	private long createtime;
	/**
	 * Serializing an item with express set requires OrderExpressItem to be Serializable as well.
	 */
	private OrderExpressItem express;
	private int state;

	public String getBuyerTitle() {
		return buyerTitle;
	}

	public void setBuyerTitle(String buyerTitle) {
		this.buyerTitle = buyerTitle;
	}

	public String getSellerTitle() {
		return sellerTitle;
	}

	public void setSellerTitle(String sellerTitle) {
		this.sellerTitle = sellerTitle;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public int getExtType() {
		return extType;
	}

	public void setExtType(int extType) {
		this.extType = extType;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public OrderExpressItem getExpress() {
		return express;
	}

	public void setExpress(OrderExpressItem express) {
		this.express = express;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
